/*
 * Callbacks HttpPoster runs on its worker thread once each request succeeds or fails.
 */
package com.miroto.soccerjump.engine;

public interface HttpPosterListener
{
	/**
	 * Gets the last failed try's exception message, which may be null.
	 */
	public void handleHttpError(String error);
	public void receiveHttpResponse(String content);	
}
