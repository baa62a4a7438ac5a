/*
 * Package-private callbacks for visiting files and directories; onBeforeDirectory returns an
 * Object, and both entry hooks receive one as context.
 */
package com.lansadex.collaboration.app.bulkupload;

import java.io.File;

interface IFileVisitor 
{
	void onFile(File file, Object context) throws Exception;
	Object onBeforeDirectory(File directory, Object context) throws Exception;
	void onAfterDirectory(File directory) throws Exception;
	
}
