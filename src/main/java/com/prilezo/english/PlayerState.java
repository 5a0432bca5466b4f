package com.prilezo.english;

/** State of the player, broadcast by name in the STATE extra of AudioService. */
enum PlayerState {
	Preparing, Stopped, Playing, Paused
}
