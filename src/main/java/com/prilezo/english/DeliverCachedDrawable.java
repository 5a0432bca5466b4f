/*
 * Posted through IconLoader's handler to give a cached drawable to the request's callback. The
 * cache is read again when this runs, so an entry evicted in the meantime delivers nothing.
 */
package com.prilezo.english;

import android.graphics.drawable.Drawable;

final class DeliverCachedDrawable implements Runnable
{
	final LoadTask loadTask;
	
	final LoadRequest request;
	
	DeliverCachedDrawable( LoadTask loadTask, LoadRequest request )
	{
		super();
		
		this.loadTask = loadTask;
		
		this.request = request;
	}
	
	@Override
	public final void run()
	{
		
		if ( this.request.callback != null )
		{			
			Drawable drawable = this.loadTask.owner.cache.getDrawable( this.request.position );
			
			if ( drawable != null )
			{
				this.request.callback.onDrawableLoaded( drawable );
			}
			
		}
		
	}
}
