/*
 * Reacts only to user drags of the seek bar: the time label always follows the drag position, but
 * the player seeks only when isPlayingPlaylist() is true. Touch start and stop are ignored.
 */
package com.prilezo.english;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final Audio58459 activity;

	SeekBarListener(Audio58459 activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		String currentTime;
		// Programmatic setProgress calls arrive with fromUser false, so the progress updaters
		// never trigger a seek.
		if (fromUser &&
				activity.audioService != null) {
			if (activity.isPlayingPlaylist()) {
				activity.audioService.seekTo(progress);
			}
			currentTime = TimeFormatter.format(progress);
			activity.setCurrentTimeText(currentTime);
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
