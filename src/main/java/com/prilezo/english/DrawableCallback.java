package com.prilezo.english;

import android.graphics.drawable.Drawable;

/**
 * Callback through which {@link IconLoader} returns a loaded Drawable.
 */
public interface DrawableCallback
{
	/**
	 * Called with the drawable object once it has been loaded.
	 * @param drawable The Drawable object to be used.
	 */
	public void onDrawableLoaded( Drawable drawable );
	
}
