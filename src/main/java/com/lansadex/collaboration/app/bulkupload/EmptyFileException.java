package com.lansadex.collaboration.app.bulkupload;

/**
 * Raised on a 204 reply; the file is counted failed and uploading continues.
 */
public class EmptyFileException extends NonFatalError
{
}
