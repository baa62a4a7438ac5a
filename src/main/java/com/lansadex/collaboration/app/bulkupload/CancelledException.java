/*
 * Marks a user cancellation, which BulkUploader reports as cancelled rather than as an error.
 */
package com.lansadex.collaboration.app.bulkupload;

public class CancelledException extends Exception
{
}
