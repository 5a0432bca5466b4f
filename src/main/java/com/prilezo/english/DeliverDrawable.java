/*
 * Posted through IconLoader's handler to pass a freshly loaded drawable to the request's callback
 * on the handler's thread. A request with no callback is dropped.
 */
package com.prilezo.english;

import android.graphics.drawable.Drawable;

final class DeliverDrawable implements Runnable
{
	final LoadTask loadTask;
	
	final LoadRequest request;
	
	final Drawable drawable;
	
	DeliverDrawable( LoadTask loadTask, LoadRequest request, Drawable drawable )
	{
		super();
		
		this.loadTask = loadTask;
		
		this.request = request;
		
		this.drawable = drawable;
	}
	
	@Override
	public final void run()
	{
		
		if ( this.request.callback != null )
		{
			this.request.callback.onDrawableLoaded( this.drawable );
		}
		
	}
}
