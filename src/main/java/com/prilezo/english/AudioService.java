package com.prilezo.english;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist that a screen hands over. Screens bind to it with the START
 * action and send PLAY (with TRACK_INDEX), PAUSE, STOP, PREVIOUS and NEXT as started intents,
 * whose actions the get...Action methods give. An asset plays from the playlist's asset folder, a
 * remote track from its downloaded copy when the cache holds one, else from its URL, as a live
 * stream does.
 *
 * Each change is broadcast with CATEGORY_DEFAULT: STATE_CHANGED (STATE, PLAYER_TYPE),
 * NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT), POSITION_CHANGED (SEEK_POSITION), TRACK_CHANGED
 * (TRACK_INDEX) and ERROR (ERROR_MESSAGE). The state is kept on the playlist too, for its rows.
 *
 * Where a track stopped is kept in AudioCacheService, which this service binds: it is written on
 * pause, stop and track change, and a track prepared while auto-resume is on starts from there.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final String ACTION = "com.prilezo.english.audio.action.";
	private static final String BROADCAST = "com.prilezo.english.broadcast.";
	private static final String EXTRA = "com.prilezo.english.extra.";

	private Playlist playlist;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private AudioItem currentItem;
	private String nowPlayingText;
	private boolean streaming;
	private boolean autoResume;
	private AudioCacheService cacheService;

	private final ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		nowPlayingText = getString(R.string.no_track);
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if (getPlayAction().equals(action)) {
			play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				prepare();
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(AdvanceMode.MANUAL)) {
				prepare();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		saveProgress();
		releasePlayer();
		unbindService(cacheConnection);
		super.onDestroy();
	}

	String getPlayAction() {
		return ACTION + "PLAY";
	}

	String getPauseAction() {
		return ACTION + "PAUSE";
	}

	String getStopAction() {
		return ACTION + "STOP";
	}

	String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	String getNextAction() {
		return ACTION + "NEXT";
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Puts the player's state on a playlist just handed over, for its rows. */
	void refresh() {
		if (playlist != null) {
			playlist.setPlayerState(state);
		}
	}

	/** On: the next track prepared starts where it was stopped. A track the user picks starts at 0. */
	void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	PlayerState getState() {
		return state;
	}

	boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	boolean isPaused() {
		return state == PlayerState.Paused;
	}

	boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** The player holds a prepared track: it plays or is paused. */
	boolean isPrepared() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	/** The track plays from the network. */
	boolean isStreaming() {
		return streaming && state != PlayerState.Stopped;
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	String getNowPlayingText() {
		return nowPlayingText;
	}

	/** In milliseconds; -1 when no track is prepared. */
	int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** In milliseconds; -1 when no track is prepared, and for a live stream. */
	int getDuration() {
		return isPrepared() && !currentItem.getTrackType().isLiveStream() ? player.getDuration() : -1;
	}

	void seekTo(int millis) {
		if (isPrepared()) {
			player.seekTo(millis);
			Intent broadcast = broadcast("POSITION_CHANGED");
			broadcast.putExtra(EXTRA + "SEEK_POSITION", millis);
			sendBroadcast(broadcast);
		}
	}

	RepeatMode getRepeatMode() {
		return playlist == null ? RepeatMode.OFF : playlist.getRepeatMode();
	}

	void setRepeatMode(RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}

	PlayOrder getPlayOrder() {
		return playlist == null ? PlayOrder.SEQUENTIAL : playlist.getPlayOrder();
	}

	/** A paused current track resumes; any other index is prepared, the current one when none is given. */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (state == PlayerState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
			player.start();
			setState(PlayerState.Playing);
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		playlist.setCurrentIndex(index);
		prepare();
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			saveProgress();
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		saveProgress();
		releasePlayer();
		setState(PlayerState.Stopped);
		stopSelf();
	}

	/** Prepares the playlist's current track; onPrepared starts it. */
	private void prepare() {
		saveProgress();
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		String title = currentItem.getTitle();
		nowPlayingText = title.length() > 0 ? title : currentItem.getUri();
		Intent textChanged = broadcast("NOW_PLAYING_TEXT_CHANGED");
		textChanged.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
		sendBroadcast(textChanged);
		Intent trackChanged = broadcast("TRACK_CHANGED");
		trackChanged.putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
		sendBroadcast(trackChanged);

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		streaming = false;
		try {
			String uri = currentItem.getUri();
			if (currentItem.isAsset()) {
				AssetFileDescriptor afd = getAssets().openFd(playlist.getFolder() + "/" + uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else if (cacheService != null && cacheService.isCached(uri) && new File(cacheService.getFilePath(uri)).exists()) {
				player.setDataSource(cacheService.getFilePath(uri));
			} else {
				streaming = true;
				player.setDataSource(uri);
			}
			setState(PlayerState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(e.toString());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (autoResume && cacheService != null) {
			int progress = cacheService.getItem(currentItem.getUri()).getProgress();
			if (progress > 0) {
				mp.seekTo(progress);
			}
		}
		mp.start();
		setState(PlayerState.Playing);
	}

	/** The next track in play order; under ONE_TRACK the same one. At the end of the list, Stopped. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// The finished track keeps progress 0: prepare() must not save its end position.
		state = PlayerState.Stopped;
		if (cacheService != null) {
			cacheService.setProgress(currentItem.getUri(), 0);
		}
		if (playlist != null && playlist.next(AdvanceMode.AUTOMATIC)) {
			prepare();
		} else {
			releasePlayer();
			setState(PlayerState.Stopped);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("Unable to play " + nowPlayingText + " (" + what + ", " + extra + ")");
		return true;
	}

	private void fail(String message) {
		releasePlayer();
		Intent error = broadcast("ERROR");
		error.putExtra(EXTRA + "ERROR_MESSAGE", message);
		sendBroadcast(error);
		setState(PlayerState.Stopped);
	}

	private void saveProgress() {
		if (cacheService != null && currentItem != null && isPrepared()) {
			cacheService.setProgress(currentItem.getUri(), player.getCurrentPosition());
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.setPlayerState(newState);
		}
		Intent changed = broadcast("STATE_CHANGED");
		changed.putExtra(EXTRA + "STATE", newState.name());
		changed.putExtra(EXTRA + "PLAYER_TYPE", 0);
		sendBroadcast(changed);
	}

	private static Intent broadcast(String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
