/*
 * Holds four strings and a list of atoms for its owner. All of them start empty, so they are
 * non-null until assigned.
 */
package com.prilezo.english;

import java.util.ArrayList;
import java.util.List;

final class TrackInfo
{
	final TrackInfoOwner owner;
	
	TrackInfo( TrackInfoOwner owner )
	{
		super();
		this.owner = owner;
		
		this.part = "";
		
		this.version = "";
		
		this.album = "";
		
		this.suffix = "";
		
		this.atoms = new ArrayList();
	}
	
	String part;
	
	String version;
	
	String album;
	
	String suffix;
	
	List atoms;
}
