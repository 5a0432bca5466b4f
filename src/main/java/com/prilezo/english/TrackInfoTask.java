package com.prilezo.english;

/** A running track-info lookup, which a screen keeps only to cancel it. AsyncTask's cancel implements it. */
interface TrackInfoTask {

	boolean cancel(boolean mayInterruptIfRunning);
}
