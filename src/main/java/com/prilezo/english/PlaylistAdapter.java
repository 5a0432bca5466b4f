/*
 * Maps a Playlist onto list rows by list index, reusing rows inflated from the given layout. The
 * playlist may be null, which shows an empty list, and setPlaylist swaps it and redraws at once.
 * Only the row at the playlist's current index reflects the player state; every other row is
 * treated as Stopped.
 */
package com.prilezo.english;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in list order. Each row gives the title and description, and the
 * current row a play or pause mark that follows the playlist's player state; the screens call
 * notifyDataSetChanged after each state broadcast.
 */
final class PlaylistAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final int rowLayoutId;
	private Playlist playlist;

	PlaylistAdapter(Context context, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the list index, which stays stable because a Playlist never reorders its
		// items.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row comes from the same layout, so the lookups below find the same views.
		View row = convertView != null ? convertView : inflater.inflate(rowLayoutId, parent, false);
		AudioItem item = getItem(position);
		((TextView) row.findViewById(R.id.title)).setText(item.getTitle());
		((TextView) row.findViewById(R.id.description)).setText(item.getDescription());
		ImageView mark = (ImageView) row.findViewById(R.id.play_state);
		// With current index 2 and state Paused, row 2 shows the pause mark and every other row is
		// cleared.
		PlayerState state = playlist.isCurrentIndex(position) ? playlist.getPlayerState() : PlayerState.Stopped;
		if (state == PlayerState.Playing || state == PlayerState.Preparing) {
			mark.setImageResource(android.R.drawable.ic_media_play);
		} else if (state == PlayerState.Paused) {
			mark.setImageResource(android.R.drawable.ic_media_pause);
		} else {
			// Clearing matters because a recycled row may still carry the mark from another
			// position.
			mark.setImageDrawable(null);
		}
		return row;
	}
}
