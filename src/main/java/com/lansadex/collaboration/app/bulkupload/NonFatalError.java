/*
 * Checked exception with an optional message, extended by WarningException.
 */
package com.lansadex.collaboration.app.bulkupload;

public class NonFatalError extends Exception
{
	public NonFatalError()
	{
		super();
	}
	
	public NonFatalError(String msg)
	{
		super(msg);
	}
}
