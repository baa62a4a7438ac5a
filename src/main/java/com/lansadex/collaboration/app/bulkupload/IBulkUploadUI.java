package com.lansadex.collaboration.app.bulkupload;

import java.io.File;

/**
 * Callbacks that report counting, folder and file progress, and one final summary with counts and
 * error text.
 */
public interface IBulkUploadUI 
{
	void onFinishedCalculating(int fileCount, int folderCount, long totalBytes);
	void onFolderCreationStart(File parentFolder);
	void onFolderCreationSuccess(int folderCount);
	void onFileUploadStart(File file);
	void onFileUploadSuccess(int totalBytesUploaded, File file);
	void onFinishedUploading(int filesUploaded, int foldersUploaded, 
			int skippedFiles, int failedFiles, 
			boolean hadFatalError, boolean anyWarnings, boolean completePass,
			String errorText);
}
