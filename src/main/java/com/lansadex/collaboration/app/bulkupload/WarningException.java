/*
 * A NonFatalError subtype that can only be built with a message.
 */
package com.lansadex.collaboration.app.bulkupload;

public class WarningException extends NonFatalError
{
	
	public WarningException(String msg)
	{
		super(msg);
	}
}
