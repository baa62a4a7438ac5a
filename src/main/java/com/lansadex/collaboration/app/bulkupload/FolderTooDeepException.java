package com.lansadex.collaboration.app.bulkupload;

/**
 * Raised on a 412 reply; the folder and everything under it are skipped.
 */
public class FolderTooDeepException extends NonFatalError
{
}
