/*
 * One queued icon load: the index into the icon array and the callback that receives the drawable.
 */
package com.prilezo.english;

final class LoadRequest
{	
	public int position;
	public DrawableCallback callback;
	
	final IconLoader owner;
	
	LoadRequest( IconLoader owner )
	{
		super();
		this.owner = owner;
	}

}
