/*
 * Checked exception that only wraps another exception as its cause.
 */
package com.lansadex.collaboration.app.bulkupload;

public class InitializationException extends Exception {

	public InitializationException(Exception inner)
	{
		// No message is passed to the superclass, so getMessage returns null.
		initCause(inner);
	}
}
