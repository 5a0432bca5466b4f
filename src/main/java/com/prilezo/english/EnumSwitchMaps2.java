/*
 * Builds four lookup tables that turn an enum constant's ordinal into a small case number starting
 * at 1, so a switch can branch on a fixed int. Each table is sized to its enum's values() length
 * and filled once in the static initializer; any ordinal not assigned stays 0.
 */
package com.prilezo.english;

final class EnumSwitchMaps2
{
	/**
	 * Filled at declaration: SEQUENTIAL maps to 1 and SHUFFLE to 2.
	 */
	static final int[] $SwitchMap$com$prilezo$english$PlayOrder = new int[PlayOrder.values().length];
	static final int[] $SwitchMap$com$prilezo$english$FileOperationError;
	static final int[] $SwitchMap$com$prilezo$english$PlaybackState;
	static final int[] $SwitchMap$com$prilezo$english$RepeatMode;

	static
	{
		// Each assignment has its own try, so a constant missing at run time only leaves its slot
		// at 0 and does not stop class initialization or the other entries.
		try
		{
			$SwitchMap$com$prilezo$english$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$com$prilezo$english$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
		}
		catch (NoSuchFieldError e) {}

		// Indexed by PlaylistStatus ordinals: ERROR_SAVING 1, ERROR_LOADING 2, ERROR_EXPANDING 3.
		$SwitchMap$com$prilezo$english$FileOperationError = new int[PlaylistStatus.values().length];
		try
		{
			$SwitchMap$com$prilezo$english$FileOperationError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$com$prilezo$english$FileOperationError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$com$prilezo$english$FileOperationError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		}
		catch (NoSuchFieldError e) {}

		// Indexed by PlayerState ordinals: Preparing 1, Stopped 2, Playing 3, Paused 4.
		$SwitchMap$com$prilezo$english$PlaybackState = new int[PlayerState.values().length];
		try
		{
			$SwitchMap$com$prilezo$english$PlaybackState[PlayerState.Preparing.ordinal()] = 1;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$com$prilezo$english$PlaybackState[PlayerState.Stopped.ordinal()] = 2;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$com$prilezo$english$PlaybackState[PlayerState.Playing.ordinal()] = 3;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$com$prilezo$english$PlaybackState[PlayerState.Paused.ordinal()] = 4;
		}
		catch (NoSuchFieldError e) {}

		$SwitchMap$com$prilezo$english$RepeatMode = new int[RepeatMode.values().length];
		try
		{
			$SwitchMap$com$prilezo$english$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$com$prilezo$english$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$com$prilezo$english$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		}
		catch (NoSuchFieldError e) {}
	}
}
