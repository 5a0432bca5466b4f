/*
 * Stores drawables as bitmaps in a Picasso LruCache, keyed by the decimal string of the int key;
 * for example, 7 becomes "7". On put, drawables that are not bitmaps are rendered into a new
 * bitmap. On get, the stored bitmap is wrapped in a new BitmapDrawable built with the context's
 * resources.
 */
package com.prilezo.english;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.LruCache;

import java.lang.ref.WeakReference;

/**
 * A {@link DrawableCache} implementation using LRU caching.
 */
public final class LruDrawableCache implements DrawableCache
{
	/**
	 * Weak, so the cache doesn't keep the context alive. Once the context is collected,
	 * getDrawable returns null even for stored bitmaps.
	 */
	private WeakReference contextRef = null;
	
	private final LruCache lruCache;
	
	public LruDrawableCache( Context context )
	{
		super();
		
		this.lruCache = new LruCache( context );
		
		this.contextRef = new WeakReference( context );
	}
	
	@Override
	public final Drawable getDrawable( int key )
	{
		
		Bitmap bitmap = lruCache.get( Integer.toString( key ) );
		Context context = null;
		Resources res = null;
		
		if ( this.contextRef != null )
		{
			context = (Context) this.contextRef.get();
			
			if ( context != null )
			{
				res = context.getResources();
			}
			
		}
		
		// Each call returns a new BitmapDrawable around the same cached bitmap.
		return bitmap != null && res != null ? new BitmapDrawable( res, bitmap ) : null;
	}
	
	@Override
	public final void putDrawable( int key, Drawable value )
	{
		Bitmap bitmap = null;
		
		if ( value instanceof BitmapDrawable )
		{
			bitmap = ( (BitmapDrawable) value ).getBitmap();
		}
		else
		{
			// Render the drawable onto a bitmap of at least 1x1 pixels.
			int w = value.getIntrinsicWidth();
			int h = value.getIntrinsicHeight();
			
			// Zero or negative sizes, which drawables without an intrinsic size report, become 1,
			// so createBitmap gets valid dimensions.
			if ( w <= 0 )
			{
				w = 1;
			}
			
			if ( h <= 0 )
			{
				h = 1;
			}
			
			bitmap = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
			
			Canvas canvas = new Canvas( bitmap );
			
			// The bounds match the canvas, so draw fills the whole bitmap.
			value.setBounds( 0, 0, canvas.getWidth(), canvas.getHeight() );
			value.draw( canvas );
			
		}
		
		if ( bitmap != null )
		{
			lruCache.set( Integer.toString( key ), bitmap );
		}
		
	}
	
	@Override
	public final boolean containsDrawable( int key )
	{
		// True only while the bitmap is still held, so an evicted key reads as absent.
		return lruCache.get( Integer.toString( key ) ) != null;
	}
}
