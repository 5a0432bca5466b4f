package com.prilezo.english;

import android.graphics.drawable.Drawable;

/**
 * Caches Drawables by a numeric ID.
 */
public interface DrawableCache
{
	
	/**
	 * Returns a {@link Drawable} with the given key from the cache.
	 * @param key ID of the stored Drawable
	 * @return The Drawable. Returns null if the Drawable isn't in the cache.
	 */
	public Drawable getDrawable( int key );
	
	/**
	 * Stores the {@link Drawable} with a key in the cache.
	 * @param key ID of the Drawable to be stored.
	 * @param drawable The Drawable to store.
	 */
	public void putDrawable( int key, Drawable drawable );
	
	/**
	 * Checks if a {@link Drawable} is stored inside the cache.
	 * @param key ID and key of the Drawable in the cache.
	 * @return <code>True</code> if the key exists inside the cache; <code>false</code> otherwise.
	 */
	public boolean containsDrawable( int key );
	
}
