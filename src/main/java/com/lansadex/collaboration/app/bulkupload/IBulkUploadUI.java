/*
 * Callback contract for reporting bulk-upload progress: totals after counting, start and success
 * events for each folder and file, then one closing summary.
 */
package com.lansadex.collaboration.app.bulkupload;

import java.io.File;

public interface IBulkUploadUI 
{
	void onFinishedCalculating(int fileCount, int folderCount, long totalBytes);
	void onFolderCreationStart(File folder);
	void onFolderCreationSuccess(int newFolderID);
	void onFileUploadStart(File file);
	void onFileUploadSuccess(int newFileID, File file);
	/**
	 * Success and failure counts are split by files and folders, with separate flags for
	 * cancellation, a general exception and an initialization exception.
	 */
	void onFinishedUploading(int numFileSuccesses, int numFolderSuccesses, 
			int numFileFailures, int numFolderFailures, 
			boolean cancelled, boolean exceptionOccurred, boolean initializationExceptionOccurred,
			String detailedMessage);
}
