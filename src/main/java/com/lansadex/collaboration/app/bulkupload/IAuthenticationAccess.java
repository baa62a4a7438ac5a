/*
 * Supplies an authentication token; failures surface as I/O or response-status exceptions.
 */
package com.lansadex.collaboration.app.bulkupload;

import java.io.IOException;

public interface IAuthenticationAccess 
{
	String getAuthenticationToken() throws IOException, ResponseStatusException;
}
