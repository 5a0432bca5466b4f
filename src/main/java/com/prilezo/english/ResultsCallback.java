package com.prilezo.english;

import java.util.List;

/*-------------------------------------------------------------------------------------------------

  Defines an interface implemented by listeners who wish to receive notification when results
  are ready and available to work with. 

  -----------------------------------------------------------------------------------------------*/

public interface ResultsCallback
{
	// Actual callback for results
	//------------------------------------------------------
	public void onResults(final List r, final List s);
}
