package com.prilezo.english;

/** Kind of player a screen asks for; the preference "player_type" holds its name. */
enum PlayerType {
	STREAM
}
