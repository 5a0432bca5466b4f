package com.prilezo.english;

import android.content.Context;
import android.preference.PreferenceManager;

/** Preferences that the screens read on every start. */
final class PodcastPreferences {

	/** The "player_type" preference, STREAM when unset. */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
