/*
 * Checked exception recording a server URL, status code, status message and response body text;
 * the related file or folder is attached afterwards through setFile.
 */
package com.lansadex.collaboration.app.bulkupload;

import java.io.File;

public class ResponseStatusException extends Exception
{

	
	private int statusCode;
	private String statusMessage;
	private String bodyText;
	private String serverURL;
	private File fileOrFolder; 
	
	/**
	 * Package-private, so only classes in this package can construct it.
	 */
	ResponseStatusException(String serverURL, int statusCode, String statusMessage, String bodyText)
	{
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
		this.bodyText = bodyText;
		this.serverURL = serverURL;
	}
	
	public int getStatusCode()
	{
		return statusCode;
	}
	
	public String getStatusMessage()
	{
		return statusMessage;
	}
	
	public String getBodyText()
	{
		return bodyText;
	}
	
	public String getServerURL()
	{
		return serverURL;
	}
	
	public void setFile(File f)
	{
		fileOrFolder = f;
	}
	
	/**
	 * Returns null until setFile has been called.
	 */
	public File getFile()
	{
		return fileOrFolder;
	}
}
