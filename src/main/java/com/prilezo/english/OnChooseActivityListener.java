package com.prilezo.english;

/** Told of a choice in a ChooserModel; true means it handled the choice itself. */
interface OnChooseActivityListener {

	boolean onChooseActivity();
}
