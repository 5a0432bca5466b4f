/*
 * Holds the shared state for loading icons from a typed-array resource in the background: a
 * request queue, the drawable cache, a handler for posting results, and weak references to the
 * context and to the obtained TypedArray. LoadTask drains the queue on loaderThread. When the
 * array reference has been cleared, LoadTask calls reloadTypedArray to obtain the array again.
 */
package com.prilezo.english;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class IconLoader
{
	/**
	 * Created with no Looper argument, so results are posted to the thread that constructed the
	 * loader.
	 */
	final Handler handler = new Handler();
	
	final LoadTask loaderTask = new LoadTask( this );
	
	final DrawableCache cache;
	
	final ArrayList queue;
	
	WeakReference contextRef = null;
	
	/**
	 * Weak, so the array can be collected. releaseTypedArray recycles the array and clears this
	 * reference.
	 */
	WeakReference arrayRef = null;
	
	private int iconArrayId = 0;
	
	Thread loaderThread = new Thread( loaderTask );
	
	IconLoader( DrawableCache cache, Context context )
	{
		super();
		
		this.cache = cache;
		
		this.queue = new ArrayList();
		
		this.iconArrayId = R.array.activity_000_icons;
		
		this.contextRef = new WeakReference( context );
		
		Resources res = context.getResources();
		
		if ( res != null )
		{
			this.arrayRef = new WeakReference( res.obtainTypedArray( R.array.activity_000_icons ) );
			
		}
		
	}
	
	public final void releaseTypedArray()
	{
		if ( this.arrayRef != null )
		{
			TypedArray array = (TypedArray) arrayRef.get();
			
			if ( array != null )
			{
				array.recycle();
				
				this.arrayRef.clear();
			}
			
		}
		
	}
	
	public final void reloadTypedArray( Resources res )
	{
		
		if ( this.arrayRef != null )
		{
			// The old array is recycled before a new one is obtained, so two arrays are never held
			// at once.
			this.releaseTypedArray();
		}
		
		if ( res != null )
		{
			this.arrayRef = new WeakReference( res.obtainTypedArray( iconArrayId ) );
		}
		
	}
	
}
