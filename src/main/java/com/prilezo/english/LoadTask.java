/*
 * Drains the owner's request queue. Each icon is served from the cache when it is there; otherwise
 * it is read from the typed array, cached, and posted to the owner's handler for delivery. The
 * whole drain holds this task's lock, so two runs never interleave.
 */
package com.prilezo.english;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class LoadTask implements Runnable
{
	final IconLoader owner;
	
	LoadTask( IconLoader owner )
	{
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		LoadRequest request = null;
		Context context = null;
		TypedArray array = null;
		
		synchronized ( this )
		{
			
			// The loop ends as soon as the queue is empty.
			while ( this.owner.queue.size() > 0 )
			{
				
				request = (LoadRequest) this.owner.queue.remove( 0 );
				
				if ( request != null )
				{
					
					// A cached entry is delivered by DeliverCachedDrawable, which reads the cache
					// again on the handler's thread.
					if ( this.owner.cache.containsDrawable( request.position ) )
					{
						
						if ( this.owner.cache.getDrawable( request.position ) != null )
						{
							this.owner.handler.post( new DeliverCachedDrawable( this, request ) );
							continue;
						}
						
					}
					
					context = null;
					array = null;
					
					if ( this.owner.contextRef != null )
					{
						context = (Context) this.owner.contextRef.get();
					}
					
					if ( this.owner.arrayRef != null )
					{
						array = (TypedArray) this.owner.arrayRef.get();
					}
					
					// If the array reference was cleared, the array is obtained again from the
					// context's resources. If the context is gone too, the request is dropped.
					if ( array == null && context != null )
					{
						this.owner.reloadTypedArray( context.getResources() );
						
						if ( this.owner.arrayRef != null )
						{
							array = (TypedArray) this.owner.arrayRef.get();
						}
						
					}
					
					if ( context != null && array != null && request != null )
					{
						
						// These positions are skipped without any callback.
						if ( ( request.position < 0 ) || ( request.position >= 16777215 ) )
						{
							// Invalid value.
							continue;
						}
						
						// An index past the array's end gets no callback; for example, position 5
						// in a 5-entry array.
						if ( request.position < array.length() )
						{
							
							try
							{
								
								Drawable drawable = array.getDrawable( request.position );
								
								if ( drawable != null )
								{
									this.owner.cache.putDrawable( request.position, drawable );
									this.owner.handler.post( new DeliverDrawable( this, request, drawable ) );
								}
								
							}
							catch ( Resources.NotFoundException nfe )
							{
								
							}
							
						}
						
					}
					
				}
				
			}
			
		}
		
	}
	
}
