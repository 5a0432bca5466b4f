package com.prilezo.english;

/** State of a cancellable job: a playlist file load or save, or an expansion. */
enum CancelState {
	PENDING, RUNNING, DONE, FAILED, CANCELLED
}
