package com.lansadex.collaboration.app.bulkupload;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Uploads the given top-level files and folder trees through an IFileInserter, one request per
 * file or folder. computeUploadSize gathers the totals that doUpload and percentComplete rely on.
 * Either step can run on its own thread and is stopped by cancel().
 */
public class BulkUploader
{
    //extra weight added to the progress total for each file or folder uploaded
    private static final long HEURISTIC_BYTE_COST_PER_UPLOAD = 50000;

    private int topLevelParentFolderID; //if -1 then create objects at top level of collab, otherwise create objects as members of folder with this ID

    private int projectID;

    /**
     * This list grows across runs, because neither computeUploadSize nor doUpload clears it.
     */
    private LinkedList nonFatalErrors = new LinkedList(); //contains NonFatalError objects;
    private volatile boolean cancelled = false;
    /**
     * Set only while computeUploadSize or doUpload runs. The setters refuse to change the inputs
     * while it is set.
     */
    private volatile boolean inProgress = false;
    private IBulkUploadUI ui;
    private IFileInserter fileInserter;
    private IAuthenticationAccess authenticationAccess;

    private List topLevelFileList; //contains File objects
    private List topLevelFolderList; //contains File objects
    private int numFilesToUpload;
    private int numFoldersToUpload;
    private long numFileBytesToUpload;
    /**
     * Set only by doUpload, so percentComplete reports 0 before an upload starts.
     */
    private long weightedTotalToUpload;
    private volatile long bytesUploaded;

    private volatile int fileSuccesses;
    private volatile int fileFailures;
    private volatile int folderSuccesses;
    private volatile int folderFailures;
    /**
     * Cleared and set by the worker thread, then read on that same thread by onFinishedUploading.
     */
    private Exception savedException = null;

    public BulkUploader(IBulkUploadUI ui, IFileInserter fileInserter, 
        IAuthenticationAccess access)
    {
        //TODO: assert that ui, fileInserter, and access are not null
        this.ui = ui;
        this.fileInserter = fileInserter;
        this.authenticationAccess = access;
    }

    public void setParentFolderID(int parentFolderID) throws Exception
    {
        if (inProgress)
            throw new Exception("Cannot call this method while an operation is in progress.");

        this.topLevelParentFolderID = parentFolderID;
    }

    public void setProjectID(int projectID) throws Exception
    {
        if (inProgress)
            throw new Exception("Cannot call this method while an operation is in progress.");

        this.projectID = projectID;
    }

    public void setDocumentLanguage(String language) throws Exception
    {
        if (inProgress)
            throw new Exception("Cannot call this method while an operation is in progress.");

        if (null != this.fileInserter)
            this.fileInserter.setDocumentLanguage(language);
    }

    public void setFileList(List l) throws Exception
    {
        if (inProgress)
            throw new Exception("Cannot call this method while an operation is in progress.");

        this.topLevelFileList = l;
    }

    public void setFolderList(List l) throws Exception
    {
        if (inProgress)
            throw new Exception("Cannot call this method while an operation is in progress.");

        this.topLevelFolderList = l;
    }

    public int getNumFilesToUpload()
    {
        return numFilesToUpload;
    }

    public int getNumFoldersToUpload()
    {
        return numFoldersToUpload;
    }

    public long getNumFileBytesToUpload()
    {
        return numFileBytesToUpload;
    }

    public int getNumFileSuccess()
    {
        return fileSuccesses;
    }

    public int getNumFolderSuccess()
    {
        return folderSuccesses;
    }

    public long getNumBytesUploaded()
    {
        return bytesUploaded;
    }

    public int getNumFileFailures()
    {
        return fileFailures;
    }

    public int getNumFolderFailures()
    {
        return folderFailures;
    }

    public List getNonFatalErrors()
    {
        return nonFatalErrors;
    }

    /**
     * Walks the same lists that doUpload will walk, and resets the counters doUpload reports. Call
     * it again after changing the lists, or the progress total will be stale.
     */
    public void computeUploadSize() throws Exception
    {
        this.cancelled = false;
        this.inProgress = true;
        this.numFilesToUpload = 0;
        this.numFoldersToUpload = 0;
        this.numFileBytesToUpload = 0;
        this.fileSuccesses = 0;
        this.fileFailures = 0;
        this.folderSuccesses = 0;
        this.folderFailures = 0;
        this.bytesUploaded = 0;

        IFileVisitor sizeCounter = new IFileVisitor(){

            public Object onBeforeDirectory(File directory, Object data)
            throws CancelledException
            {
                if (cancelled)
                    throw new CancelledException();

                // Top-level folders count too. The size count needs no per-folder data, so it
                // returns null.
                numFoldersToUpload++;
                return null;
            }

            public void onAfterDirectory(File directory)
            {
            }

            public void onFile(File file, Object data)
            throws CancelledException
            {
                if (cancelled)
                    throw new CancelledException();

                numFilesToUpload++;
                numFileBytesToUpload += file.length();
            }};

        try
        {
            //throws
            applyFileVisitor(sizeCounter, null);
        }
        finally
        {
            this.inProgress = false;
        }
    }

    public void cancel()
    {
        cancelled = true;
    }

    public boolean inProgress()
    {
        return inProgress;
    }

    /**
     * Adds a fixed cost per file or folder so that many small files or empty folders still move
     * the progress. Example: 2 folders, 3 files and 1,000,000 bytes give 1,000,000 + 50,000 * 5 =
     * 1,250,000.
     */
    private long computeWeightedBytes(int numFolders, int numFiles, long numBytes)
    {
        return numBytes + (HEURISTIC_BYTE_COST_PER_UPLOAD * (numFolders+numFiles));
    }

    //does not include a percent sign character
    public int percentComplete()
    {
        int percentComplete;
        if (0 == weightedTotalToUpload)
            percentComplete = 0;
        else
        {
            long weightedUploadedSoFar = computeWeightedBytes(folderSuccesses, fileSuccesses, bytesUploaded);
            // The multiplication is done in long before the division, and the division truncates:
            // 625,000 of 1,250,000 gives 50. Failed items never add to the numerator, so any
            // failure keeps the result below 100.
            percentComplete = (int)((100 * weightedUploadedSoFar) / weightedTotalToUpload);
        }

        return percentComplete;
    }

    public void doUpload() throws Exception
    {
        this.cancelled = false;
        this.inProgress = true;
        this.fileSuccesses = 0;
        this.fileFailures = 0;
        this.folderSuccesses = 0;
        this.folderFailures = 0;
        this.bytesUploaded = 0;
        // Uses the totals from the last computeUploadSize. Without one they are all 0, and
        // percentComplete stays 0.
        weightedTotalToUpload = computeWeightedBytes(numFoldersToUpload, numFilesToUpload, numFileBytesToUpload);

        // The token is fetched once per upload and becomes the inserter's session ID. A null token
        // means no session header is sent.
        String authenticationToken = authenticationAccess.getAuthenticationToken();
        fileInserter.setSessionID(authenticationToken);

        IFileVisitor uploader = new IFileVisitor(){

            public Object onBeforeDirectory(File directory, Object parentFolderIDObject)
            throws Exception
            {
                if (cancelled)
                    throw new CancelledException();

                // Data is the parent folder ID as an Integer, starting with
                // topLevelParentFolderID. The Integer returned here becomes the data passed to
                // this folder's members.
                int parentFolderID = ((Integer)parentFolderIDObject).intValue();
                int newFolderID = createOneFolder(directory, parentFolderID);

                //this should never happen!
                if (newFolderID <= 0)
                    throw new Exception("createOneFolder returned newFolderID="+newFolderID);

                return new Integer(newFolderID);
            }

            public void onAfterDirectory(File directory)
            {
            }

            public void onFile(File file, Object parentFolderIDObject)
            throws Exception
            {
                if (cancelled)
                    throw new CancelledException();

                int parentFolderID = ((Integer)parentFolderIDObject).intValue();
                uploadOneFile(file, parentFolderID);
            }};

        try
        {
            //throws
            this.applyFileVisitor(uploader, new Integer(topLevelParentFolderID));
        }
        finally
        {
            this.inProgress = false;
        }
    }

    //calls the supplied visitor for all files and folders.
    //throws any exception thrown by the visitor, including CancelledException
    private void applyFileVisitor(IFileVisitor visitor, Object data)
    throws Exception
    {
        // All top-level files are visited before any folder. A null list is skipped.
        if (null != this.topLevelFileList)
        {
            Iterator iterator = topLevelFileList.iterator();
            while (iterator.hasNext())
            {
                //CAST:
                File nextFile = (File) iterator.next();

                //throws
                visitor.onFile(nextFile, data);
            }
        }

        if (null != topLevelFolderList)
        {
            Iterator iterator = topLevelFolderList.iterator();
            while (iterator.hasNext())
            {
                //CAST:
                File nextFolder = (File) iterator.next();

                // A NonFatalError escaping a folder, such as FolderTooDeepException, abandons only
                // that tree. The loop then moves on to the next top-level folder.
                try
                {
                    //throws
                    traverseDirectory(nextFolder, visitor, data);
                }
                catch (NonFatalError f)
                {
                    //Ignore the exception, and continue uploading the rest 
                    //of the folders in the top-level folder list
                }
            }//end while
        }//end if
    }

    //Throws ResponseStatusException, which indicates a fatal error
    //if parentFolderID == -1 then top level (in the project)
    //otherwise below the folder represented by parentFolderID
    private void uploadOneFile(File oneFile, int parentFolderID)
    throws Exception
    {
        if (null == oneFile)
            return;

        // The parent must be a positive folder ID, or -1 together with a positive projectID. For
        // example, parent 0 always fails, and so does parent -1 with projectID 0.
        if (parentFolderID <= 0 && !(-1==parentFolderID && projectID>0) )
            throw new Exception("Internal logic error: parentFolderID=" + parentFolderID + " and projectID=" + projectID);

        ui.onFileUploadStart(oneFile);

        int fileID = 0;
        try
        {
            //throws
            fileID = fileInserter.insertDocument(parentFolderID, projectID, oneFile);
            fileSuccesses++;
            // Only successful files count, and the length is read again here. A file that changed
            // since the size count makes this differ from the total.
            bytesUploaded += oneFile.length();

            ui.onFileUploadSuccess(fileID, oneFile);
        }
        catch (EmptyFileException e)
        {
            // The path is recorded and the upload continues with the next file.
            NonFatalError f = new NonFatalError("Did not upload empty file: " + oneFile.getAbsolutePath());
            fileFailures++;
            nonFatalErrors.add(f);
        }
        catch (NonFatalError e)
        {
            fileFailures++;
            nonFatalErrors.add(e);
        }
        catch (ResponseStatusException e)
        {
            //log the name of the failing file to the exception,
            //and propagate upwards
            e.setFile(oneFile);
            // Ends the whole traversal. An IOException from the inserter also propagates
            // unchanged.
            throw e;
        }
    }

    //Throws ResponseStatusException, which indicates a fatal error
    //if parentFolderID == -1 then top level (in the project)
    //otherwise below the folder represented by parentFolderID
    private int createOneFolder(File oneFolder, int parentFolderID)
    throws Exception
    {
        if (null == oneFolder)
            throw new Exception ("oneFolder is null");

        ui.onFolderCreationStart(oneFolder);

        int folderID = 0;
        try
        {
            //throws
            folderID = fileInserter.insertFolder(parentFolderID, projectID, oneFolder);
        }
        catch (FolderTooDeepException e)
        {
            // The error is recorded before rethrowing, so the results list this folder even though
            // its whole tree is skipped.
            NonFatalError f = new NonFatalError("WARNING: The following folder is being skipped because it would violate the maximum depth constraint on the Collaboration Server: " + oneFolder.getAbsolutePath());
            folderFailures++;
            nonFatalErrors.add(f);

            //keep throwing until the traversal of the enclosing folder catches
            //and ignores this exception
            throw e;
        }
        catch (ResponseStatusException e)
        {
            //log the name of the failing folder to the exception,
            //and propagate upwards
            e.setFile(oneFolder);
            throw e;
        }

        // The UI receives only the new ID, not the File.
        folderSuccesses++;
        ui.onFolderCreationSuccess(folderID);
        return folderID;
    }

    //throws any exception thrown by the visitor, including CancelledException,
    //except a NonFatalError thrown while traversing a subfolder, which is ignored
    private static void traverseDirectory(File directory, IFileVisitor visitor, Object data)
    throws Exception
    {
        //initialize the per-directory data
        Object newData = visitor.onBeforeDirectory(directory, data);

        // listFiles returns null for a path that is not a directory or cannot be read. Such a
        // folder is still created, but with no contents.
        File[] memberList = directory.listFiles();
        int numMembers = (null==memberList) ? 0 : memberList.length;

        LinkedList folderMemberList = new LinkedList();

        for (int i=0 ; i < numMembers ; i++)
        {
            File nextMember = memberList[i];
            if (null != nextMember)
            {
                // Anything that is not a directory, including special entries, goes to onFile.
                if (nextMember.isDirectory())
                    folderMemberList.add(nextMember);
                else
                    visitor.onFile(nextMember, newData);
            }
        }

        //note that the recursion is done after all of the files in the directory
        Iterator iterator = folderMemberList.iterator();
        while (iterator.hasNext())
        {
            //CAST:
            File nextDirectory = (File) iterator.next();
            try
            {
                // This folder's data is passed down, so the subfolder is created under this
                // folder.
                traverseDirectory(nextDirectory, visitor, newData);
            }
            catch(NonFatalError f)
            {
                //Ignore the exception, and continue uploading the rest 
                //of the folders in this directory
            }
        }

        //clean up any per-directory data
        visitor.onAfterDirectory(directory);
    }

    /////////////////////////////////////////////////////////////////////////////////
    //The following methods start and run in another thread
    /////////////////////////////////////////////////////////////////////////////////
    public void startSizeCalculationThread()
    {
        // On success, this thread only reports the counts through onFinishedCalculating. On any
        // failure, including cancellation, it goes straight to the results through
        // onFinishedUploading.
        class SizeCalculationThread extends Thread
        {
            public void run()
            {
                BulkUploader.this.savedException = null;
                try
                {
                    BulkUploader.this.computeUploadSize();
                    BulkUploader.this.ui.onFinishedCalculating(BulkUploader.this.getNumFilesToUpload(), 
                            BulkUploader.this.getNumFoldersToUpload(), BulkUploader.this.getNumFileBytesToUpload());
                }
                catch (Exception ex)
                {
                    //log the exception so that onFinishedUploading() can retrieve it
                    BulkUploader.this.savedException = ex;

                    //show the results dialog
                    BulkUploader.this.onFinishedUploading();
                }
            }
        }

        SizeCalculationThread thread = new SizeCalculationThread();
        thread.start();
    }

    /**
     * Runs on the worker thread. The detail text joins the non-fatal messages with CRLF. A saved
     * fatal exception replaces that text entirely with the server response or a stack trace.
     */
    private void onFinishedUploading()
    {
        String detailedResultMessage = null;

        int numFileSuccesses = getNumFileSuccess();
        int numFolderSuccesses = getNumFolderSuccess();
        int numFileFailures = getNumFileFailures();
        int numFolderFailures = getNumFolderFailures();

        List nonFatalErrors = getNonFatalErrors();
        if (null != nonFatalErrors)
        {
            Iterator iterator = nonFatalErrors.iterator();

            //Build the string from all of the messages of the failed files and folders
            detailedResultMessage = "";
            while (iterator.hasNext())
            {
                //CAST:
                NonFatalError nextError = (NonFatalError) iterator.next();

                detailedResultMessage += nextError.getMessage() + "\r\n";
            }
        }

        //Error handling and cancellation have to be integrated:
        //At this point, there is a non-null exception field if and only if 
        //one of the following things has happened:
        //  The operation was cancelled
        //  A Collab Bulk Upload protocol command failed
        //  There was an internal (usually file I/O) error
        //  There was an internal (usually client-side) logic failure. This is just a bug!
        boolean cancelled = (null != savedException) && (savedException instanceof CancelledException);
        // Cancellation is never reported as an error. initializationExceptionOccurred is true only
        // if exceptionOccurred is also true.
        boolean exceptionOccurred = (!cancelled) && (null != savedException);
        boolean initializationExceptionOccurred = exceptionOccurred && (savedException instanceof InitializationException);

        //build the message string from a throwable object
        if (exceptionOccurred)
        {
            if (savedException instanceof ResponseStatusException)
            {
                //CAST:
                ResponseStatusException serverException = (ResponseStatusException) savedException;
                int status = serverException.getStatusCode();
                String statusMessage = serverException.getStatusMessage();
                String bodyText = serverException.getBodyText();
                String serverURL = serverException.getServerURL();

                StringBuffer errorTextBuffer = new StringBuffer(6144);

                //The response code and URL of the servlet
                errorTextBuffer.append("Response code "+status+" returned from "+serverURL+"\r\n");

                File fileOrFolder = serverException.getFile();
                if (null != fileOrFolder)
                {
                    // isFile is also false for a path that no longer exists, which is then
                    // reported as folder creation.
                    if (fileOrFolder.isFile())
                        errorTextBuffer.append("while uploading file "+fileOrFolder.getAbsolutePath()+"\r\n\r\n");
                    else
                        errorTextBuffer.append("while creating folder "+fileOrFolder.getAbsolutePath()+"\r\n\r\n");
                }

                errorTextBuffer.append(statusMessage+"\r\n");
                errorTextBuffer.append(bodyText);

                detailedResultMessage = errorTextBuffer.toString();
            }

            //if it is not a ResponseStatusException...
            else
            {
                //save the stack trace and message from the throwable in a string 
                //and show in the Results dialog

                /* capture the exception's stack trace in an in-memory string */
                CharArrayWriter cw = new CharArrayWriter();
                // printStackTrace writes with println, and autoflush pushes that output into cw
                // before toString.
                PrintWriter pw = new PrintWriter(cw,true);
                savedException.printStackTrace(pw);

                detailedResultMessage = cw.toString();
            }
        }

        //Report the results to the UI
        ui.onFinishedUploading(numFileSuccesses, numFolderSuccesses,
            numFileFailures, numFolderFailures,
            cancelled, exceptionOccurred, initializationExceptionOccurred,
            detailedResultMessage);
    }

    /**
     * Unlike the size thread, this one always reports results, whether the upload succeeded,
     * failed or was cancelled.
     */
    public void startUploadThread()
    {
        class UploadThread extends Thread
        {
            public void run()
            {
                BulkUploader.this.savedException = null;
                try
                {
                    BulkUploader.this.doUpload();
                }
                catch(Exception ex)
                {
                    //log the exception so that onFinishedUploading() can retrieve it
                    ex.printStackTrace();
                    BulkUploader.this.savedException = ex;
                }

                //show the results dialog
                BulkUploader.this.onFinishedUploading();
            }
        }

        UploadThread uploadThread = new UploadThread();
        uploadThread.start();
    }
}
