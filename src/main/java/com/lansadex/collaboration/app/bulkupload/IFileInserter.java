/*
 * Creates documents and folders beneath a parent folder within a project, returning each new
 * item's integer ID; the session ID and document language have their own setters.
 */
package com.lansadex.collaboration.app.bulkupload;

import java.io.File;
import java.io.IOException;

public interface IFileInserter 
{
	void setSessionID(String sessionID);
	void setDocumentLanguage(String language);
	int insertDocument(int parentFolderID, int projectID, File file) throws IOException, ResponseStatusException, NonFatalError;
	int insertFolder(int parentFolderID, int projectID, File folder) throws IOException, ResponseStatusException, NonFatalError;
}
