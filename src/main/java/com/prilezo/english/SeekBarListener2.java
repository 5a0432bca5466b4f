/*
 * Seeks the service only for user drags, ignoring progress set from code, so programmatic updates
 * cause no seeks.
 */
package com.prilezo.english;

import android.widget.SeekBar;

final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener {

	final Audio58465 activity;

	SeekBarListener2(Audio58465 activity) {
		this.activity = activity;
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && activity.service != null) {
			// The time text follows the thumb even when canSeek refuses, so label and audio
			// position can differ.
			if (activity.canSeek()) activity.service.seekTo(progress);
			activity.setTimeText(Audio58465.formatTime(progress));
		}
	}
}
