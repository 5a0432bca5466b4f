package com.prilezo.english;

import android.content.res.Resources;
import android.widget.ImageView;

/** Puts a screen's background image in its view. */
final class ImageLoader {

	static void loadBackground(ImageView view, Resources resources, int drawableId) {
		view.setImageDrawable(resources.getDrawable(drawableId));
	}
}
