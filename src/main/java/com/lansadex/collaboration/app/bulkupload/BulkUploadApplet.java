/*
 * An applet that lets a page's JavaScript drive a BulkUploader: the page picks files, sets target
 * IDs, starts a size calculation or an upload, and can poll or cancel. init finds the upload and
 * auth-token servlet URLs from applet parameters or from JavaScript callbacks, then builds the
 * HTTP inserter, the authentication access and a multi-select file chooser. An approved selection
 * is split into file and folder lists for the uploader, plus colon-separated name strings the page
 * can read. As the uploader's IBulkUploadUI, the applet gets progress and results through the
 * on... methods. Each of these queues a Runnable on the Swing event thread, which calls a named
 * JavaScript function on the page window.
 */
package com.lansadex.collaboration.app.bulkupload;

import java.awt.Dimension;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.PrintWriter;
import java.net.URL;
import java.util.LinkedList;

import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import netscape.javascript.JSObject;

public class BulkUploadApplet extends JApplet implements IBulkUploadUI
{
	/**
	 * Names of applet parameters read in init; when either URL parameter is absent, init asks a
	 * JavaScript callback instead.
	 */
	private static final String servletURLParameter = "servletURL";
	private static final String authenticationTokenServletURLParameter = "authTokenServletURL";
	private static final String fileChooserDialogTitleParameter = "fileChooserDialogTitle";
	private static final String fileChooserApproveButtonTextParameter = "fileChooserApproveButtonText";
	/**
	 * Prefix that init strips from the front of the servlet URL before parsing it, so the URL used
	 * for uploads never contains it.
	 */
	private static final String GATEWAY_TRANSFORM_BLOCKING_TOKEN = "DO_NOT_TRANSFORM";

	/**
	 * Global functions on the page window, called through JSObject.call; each page function must
	 * accept its arguments in the order the invoking method builds them.
	 */
	private static final String JAVASCRIPT_ON_FINISHED_CALCULATING_FUNCTION_NAME = "bulkUploadCallback_onFinishedCalculating";
	private static final String JAVASCRIPT_ON_BEGINNING_FILE_FUNCTION_NAME = "bulkUploadCallback_onBeginningFile";
	private static final String JAVASCRIPT_ON_BEGINNING_FOLDER_FUNCTION_NAME = "bulkUploadCallback_onBeginningFolder";
	private static final String JAVASCRIPT_ON_PROGRESS_UPDATE_FUNCTION_NAME = "bulkUploadCallback_onProgressUpdate";
	private static final String JAVASCRIPT_ON_FINISHED_UPLOADING_FUNCTION_NAME = "bulkUploadCallback_onFinishedUploading";
	private static final String JAVASCRIPT_GET_SERVLET_URL_FUNCTION_NAME = "bulkUploadCallback_getServletURL";
	private static final String JAVASCRIPT_GET_AUTH_TOKEN_SERVLET_URL_FUNCTION_NAME = "bulkUploadCallback_getAuthTokenServletURL";

	private BulkUploader bulkUploader;
    /**
     * Set true only after init has built the uploader; handleFileListSelected refuses to run while
     * it is false.
     */
    boolean initialized;
    /**
     * Page window obtained in init; every JavaScript callback and URL lookup goes through it.
     */
    private JSObject domWindowObject;
    /**
     * Colon-separated folder names from the last accepted selection, read by the page through
     * getFoldersToUpload.
     */
    private String foldersToUploadNames;
    /**
     * Colon-separated file entries, each written as name?length-in-bytes, read by the page through
     * getFilesToUpload.
     */
    private String filesToUploadNames;
    private JFileChooser theFileChooser;
    private JProgressBar progressBar;
    /**
     * Set false in the constructor and not changed here; when true, init adds a JProgressBar and
     * updateProgress drives it instead of the JavaScript callback.
     */
    private boolean useInternalProgressBar;

    /**
     * Applies the platform look and feel before any Swing component is created; if that fails, the
     * error is only printed and the default look and feel stays.
     */
    public BulkUploadApplet()
    {
        //use local look and feel
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        initialized = false;
        useInternalProgressBar = false;
    }

    /* (non-Javadoc)
     * @see java.applet.Applet#init()
     */
    @Override
    public void init()
    {
    	// System.setSecurityManager replaces the security manager for the whole JVM with one whose
    	// checks allow every permission.
    	System.setSecurityManager(new BulkUploadSecurityManager());
    	// Must run before getServletURL and getAuthTokenServletURL below, which both call through
    	// this window.
    	domWindowObject = JSObject.getWindow(this);
        String servletURL = getParameter(servletURLParameter);

        // if the servlet URL was not passed to this applet through the applet parameters,
        // see if it was passed to our JavaScript through a callback.
        if(null == servletURL)
        {
        	servletURL = getServletURL();
        }

        String authTokenURLString = getParameter(authenticationTokenServletURLParameter);
        // if the auth token servlet URL was not passed to this applet through the applet parameters,
        // see if it was passed to our JavaScript through a callback.
        if(null == authTokenURLString)
        {
        	authTokenURLString = getAuthTokenServletURL();
        }

        // These two have no JavaScript fallback and are passed to the chooser as they are.
        String fileChooserDialogTitle = getParameter(fileChooserDialogTitleParameter);
        String fileChooserApproveButtonText = getParameter(fileChooserApproveButtonTextParameter);

    	// if the URL for the servlet starts with the token that blocks gateway from transform enforcement, strip it from the URL
    	if(null != servletURL && servletURL.startsWith(GATEWAY_TRANSFORM_BLOCKING_TOKEN))
    	{
    		// Keeps only the text after the token, so the URL constructor below sees a plain URL.
    		servletURL = servletURL.substring(GATEWAY_TRANSFORM_BLOCKING_TOKEN.length());
    	}

        try
        {
        	// A null or malformed servlet URL throws here; onInitializationException then reports
        	// it with the initialization flag set, and bulkUploader stays null.
        	URL uploadServletURL = new URL(servletURL);
        	URL authenticationServletURL = null;

        	// After trimming, an empty value or the word null in any case (e.g. " NULL ") leaves
        	// the auth URL null, and that null is what HTTPAuthenticationAccess receives.
        	if(null != authTokenURLString)
    		{
        		authTokenURLString = authTokenURLString.trim();
    			if(authTokenURLString.length() > 0 && !"null".equalsIgnoreCase(authTokenURLString))
    				authenticationServletURL = new URL(authTokenURLString);
    		}

            IFileInserter fileInserter = new HTTPFileInserter(uploadServletURL);
            IAuthenticationAccess authenticationAccess = new HTTPAuthenticationAccess(authenticationServletURL);
            // The uploader gets this applet as its UI, so its progress and result callbacks come
            // back to the on... methods below.
            bulkUploader = new BulkUploader(this, fileInserter, authenticationAccess);
            initialized = true;
        }
        catch(Exception e)
        {
            onInitializationException(e, false);
        	return;
        }

		try
		{
	        // A failure here is reported to the page as an initialization failure, and the chooser
	        // and progress bar setup below is skipped.
	        theFileChooser = new JFileChooser();
		}
        catch(Exception e)
        {
            onInitializationException(e, false);
        	return;
        }

	    theFileChooser.setApproveButtonText(fileChooserApproveButtonText);
	    theFileChooser.setDialogTitle(fileChooserDialogTitle);
	    // Files and directories can both be picked, several at once; handleFileListSelected sorts
	    // them apart.
	    theFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
	    theFileChooser.setMultiSelectionEnabled(true);
	    // The chooser gets 565 by 350 pixels as both its preferred and its maximum size.
	    int fileChooserHeight = 350;
        int fileChooserWidth = 565;
	    theFileChooser.setMaximumSize(new Dimension(fileChooserWidth, fileChooserHeight));
	    theFileChooser.setPreferredSize(new Dimension(fileChooserWidth, fileChooserHeight));

	    if(useInternalProgressBar)
	    {
	    	progressBar = new JProgressBar();
	    	getContentPane().add(progressBar);
	    	progressBar.setVisible(false);
	    	// A range of 0 to 100 matches the percentage that updateProgress passes in.
	    	progressBar.setMaximum(100);
	    	progressBar.setMinimum(0);
	    	progressBar.setBorderPainted(true);
	    	progressBar.setIndeterminate(false);
	    }
    }

	/**
	 * Returns true unconditionally, so a page that can call it knows the applet's methods are
	 * reachable.
	 */
	public boolean isLoaded()
    {
        return true;
    }

    /**
     * Each setter passes straight through to the uploader and does nothing while bulkUploader is
     * null; exceptions from the uploader propagate to the JavaScript caller.
     */
    public void setParentFolderID(int id) throws Exception
    {
        if(null != bulkUploader)
        	bulkUploader.setParentFolderID(id);
    }

    public void setDocumentLanguage(String languageCode) throws Exception
    {
        if(null != bulkUploader)
        	bulkUploader.setDocumentLanguage(languageCode);
    }

    public void setProjectID(int id) throws Exception
    {
        if(null != bulkUploader)
        	bulkUploader.setProjectID(id);
    }

    /**
     * Blocks the calling thread until the dialog closes on the event thread, and returns true only
     * if the user approved. Any exception, including an interrupted wait, is reported as a failure
     * that happened after initialization, and the method then returns false.
     */
    public boolean showFileChooser()
	{
    	try
		{
			return showFileChooser_inEventDispatchThread();
		}
		catch(Exception e)
        {
            onInitializationException(e, true);
        }

        return false;
	}

    /**
     * Returns at once; the uploader's size-calculation thread is started later from the event
     * thread, and its totals come back through onFinishedCalculating.
     */
    public void startUploadSizeCalculation()
    {
    	startUploadSizeCalculation_later();
    }

    /**
     * Returns at once; the upload thread is started from the event thread, and progress and the
     * final result arrive through the IBulkUploadUI callbacks.
     */
    public void startUpload()
	{
    	startUpload_later();
	}

    public void cancelOperation()
	{
    	if(null != bulkUploader)
        	bulkUploader.cancel();
	}

    /**
     * False before a successful init; after that, whatever the uploader reports.
     */
    public boolean inProgress()
	{
    	if(null == bulkUploader)
    		return false;

		return bulkUploader.inProgress();
	}

    /**
     * Null until a selection has been accepted.
     */
    public String getFilesToUpload()
	{
		return filesToUploadNames;
	}

    public String getFoldersToUpload()
	{
		return foldersToUploadNames;
	}

	/**
	 * Runs on the event thread, and the dialog has no parent component. It returns whether the
	 * user approved even when recording the selection failed; that failure reaches the page
	 * through onInitializationException.
	 */
	private boolean chooseFiles()
    {
        int returnValue = theFileChooser.showOpenDialog(null);
        boolean filesChosen = (JFileChooser.APPROVE_OPTION == returnValue);

        if(filesChosen)
        {
            try
            {
                handleFileListSelected(theFileChooser.getSelectedFiles());
            }
	        catch(InitializationException e)
            {
	            onInitializationException(e, true);
	        }
        }
        return filesChosen;
    }

    private String getServletURL()
    {
    	// The result of the page function is cast to String, so it must return a string, or null
    	// to mean that no URL is known.
    	return (String)domWindowObject.call(JAVASCRIPT_GET_SERVLET_URL_FUNCTION_NAME, null);
    }

    private String getAuthTokenServletURL()
    {
    	return (String)domWindowObject.call(JAVASCRIPT_GET_AUTH_TOKEN_SERVLET_URL_FUNCTION_NAME, null);
    }

    private void reportFileStart(String fileName)
    {
    	domWindowObject.call(JAVASCRIPT_ON_BEGINNING_FILE_FUNCTION_NAME, new String[]{fileName});
    }

    private void reportFolderStart(String folderName)
    {
    	domWindowObject.call(JAVASCRIPT_ON_BEGINNING_FOLDER_FUNCTION_NAME, new String[]{folderName});
    }

    private void updateProgress(int percentComplete)
    {
    	if(useInternalProgressBar)
    	{
    		progressBar.setValue(percentComplete);
    		progressBar.setVisible(true);
    	}
    	else
    	{
	    	// The int is boxed as an Integer so it can go in the argument array for JavaScript.
	    	domWindowObject.call(JAVASCRIPT_ON_PROGRESS_UPDATE_FUNCTION_NAME, new Integer[]{ new Integer(percentComplete) });
    	}
    }

    private void invokeJSOnFinishedCalculating(int numFilesToUpload, int numFoldersToUpload, long numBytesToUpload)
    {
    	// Argument order the page function receives: file count, folder count, total bytes.
    	Object[] parameters = {new Integer(numFilesToUpload), new Integer(numFoldersToUpload), new Long(numBytesToUpload)};
    	domWindowObject.call(JAVASCRIPT_ON_FINISHED_CALCULATING_FUNCTION_NAME, parameters);
    }

    private void invokeJSOnFinishedUploading(int numFileSuccesses, int numFolderSuccesses, int numFileFailures, int numFolderFailures,
    											boolean cancelled, boolean exceptionOccurred, boolean initializationExceptionOccurred, String detailedMessage)
    {
	    // Argument order: four success and failure counts, then the three flags, then the detail
	    // text.
	    Object[] arguments = {new Integer(numFileSuccesses), new Integer(numFolderSuccesses), 
	            new Integer(numFileFailures), new Integer(numFolderFailures), new Boolean(cancelled), 
	            new Boolean(exceptionOccurred), new Boolean(initializationExceptionOccurred), detailedMessage};
    	domWindowObject.call(JAVASCRIPT_ON_FINISHED_UPLOADING_FUNCTION_NAME, arguments);
    }

	/**
	 * Sorts the selection into file and folder lists and builds their display strings. Example:
	 * a.txt (120 bytes), a folder docs and b.doc (4096 bytes) give the files string
	 * a.txt?120:b.doc?4096 and the folders string docs. Null entries are skipped, and a null array
	 * counts as empty.
	 */
	private void handleFileListSelected(File[] selectedFileList) throws InitializationException
    {
        if(!initialized)
        	throw new InitializationException(new Exception("Internal logic error:the component was not initialized"));

        int numSelectedObjects = (null == selectedFileList ? 0 : selectedFileList.length);
        LinkedList filesToUpload = new LinkedList();
        LinkedList foldersToUpload = new LinkedList();
        StringBuffer fileNameDisplayStringBuffer = new StringBuffer(10 * numSelectedObjects); // throw in some slop right away
        StringBuffer folderNameDisplayStringBuffer = new StringBuffer(10 * numSelectedObjects); // throw in some slop right away
        boolean addedAtLeastOneFolder = false;
        boolean addedAtLeastOneFile = false;

        for(int i = 0; i < numSelectedObjects; i++)
        {
        	File nextObject = selectedFileList[i];
        	if(null != nextObject)
        	{
	            // isDirectory is false for a path that does not exist, so such a path is treated
	            // as a file.
	            boolean isFolder = nextObject.isDirectory();
	            StringBuffer buffer = isFolder ? folderNameDisplayStringBuffer : fileNameDisplayStringBuffer;
	            LinkedList objectList = (isFolder ? foldersToUpload : filesToUpload);

	            objectList.add(nextObject);
	            if(isFolder)
	            {
	            	// A colon goes before every name except the first of its kind, so neither
	            	// string starts or ends with a separator.
	            	if(addedAtLeastOneFolder)
	            		buffer.append(":");
	            	else
	            		addedAtLeastOneFolder = true;
	            }
	            else
	            {
	            	if(addedAtLeastOneFile)
	            		buffer.append(":");
	            	else
	            		addedAtLeastOneFile = true;
	            }

	            buffer.append(nextObject.getName());
	            if(!isFolder)
	            	buffer.append("?" + nextObject.length());
        	}
        }
        try
        {
        	// If the uploader rejects either list, the exception is wrapped in
        	// InitializationException and the display strings keep their earlier values.
        	bulkUploader.setFileList(filesToUpload);
        	bulkUploader.setFolderList(foldersToUpload);
        }
        catch(Exception e)
        {
        	throw new InitializationException(e);
        }
        // The names are published only after the uploader has accepted both lists.
        foldersToUploadNames = folderNameDisplayStringBuffer.toString();
        filesToUploadNames = fileNameDisplayStringBuffer.toString();
    }

	private void updateProgress_later()
	{
        class ProgressUpdater implements Runnable
        {
            int percentComplete;
            ProgressUpdater(int percentComplete)
            {
                this.percentComplete = percentComplete;
            }

            public void run()
            {
                updateProgress(percentComplete);
            }
        }
        // The percentage is read from the uploader now, on the calling thread; only the display
        // update is deferred to the event thread.
        SwingUtilities.invokeLater(new ProgressUpdater(bulkUploader.percentComplete()));
	}

	private boolean showFileChooser_inEventDispatchThread() throws Exception
	{
        class FileChooserDisplayer implements Runnable
        {
        	public boolean filesChosen;
        	public void run()
        	{
        		filesChosen = chooseFiles();
        	}
        }
        FileChooserDisplayer fcd = new FileChooserDisplayer();
        // invokeAndWait returns only after chooseFiles has finished on the event thread, so
        // filesChosen is set before it is read.
        SwingUtilities.invokeAndWait(fcd);
        return fcd.filesChosen;
	}

	private void startUploadSizeCalculation_later()
	{
        class CalcStarter implements Runnable
        {
            public void run()
            {
            	bulkUploader.startSizeCalculationThread();
            }
        }

        // Deferred to the event thread so the JavaScript call returns without waiting; the
        // calculation itself runs on the uploader's own thread.
        SwingUtilities.invokeLater(new CalcStarter());
	}

	private void startUpload_later()
	{
        class UploadStarter implements Runnable
        {
            public void run()
            {
            	bulkUploader.startUploadThread();
            }
        }

        SwingUtilities.invokeLater(new UploadStarter());
	}

	/**
	 * Called from the upload thread; the name is captured now, and the JavaScript call happens
	 * later on the event thread.
	 */
	private void reportFileStart_later(String fileName)
	{
        class FileStartReporter implements Runnable
        {
        	private String fileName;
        	FileStartReporter(String fileName)
        	{
        		this.fileName = fileName;
        	}

            public void run()
            {
            	reportFileStart(fileName);
            }
        }

        SwingUtilities.invokeLater(new FileStartReporter(fileName));
	}

	private void reportFolderStart_later(String folderName)
	{
        class FolderStartReporter implements Runnable
        {
        	private String folderName;
        	FolderStartReporter(String folderName)
        	{
        		this.folderName = folderName;
        	}

            public void run()
            {
            	reportFolderStart(folderName);
            }
        }

        SwingUtilities.invokeLater(new FolderStartReporter(folderName));
	}

	/**
	 * Turns an exception into a finished-uploading report: all counts are zero, exceptionOccurred
	 * is true, and the stack trace is the detail text. Passing false for initializationComplete
	 * marks the report as an initialization failure; passing true, as the chooser paths do, marks
	 * only a general failure.
	 */
	private void onInitializationException(Exception e, boolean initializationComplete)
    {
        e.printStackTrace();

        int numFileSuccesses = 0;
        int numFolderSuccesses = 0;
        int numFileFailures = 0;
        int numFolderFailures = 0;
        boolean cancelled = false;
        boolean exceptionOccurred = true;
        CharArrayWriter cw = new CharArrayWriter();
        // The in-memory writer collects the printed stack trace so it can be sent to the page as a
        // string.
        PrintWriter pw = new PrintWriter(cw, true);
        e.printStackTrace(pw);
        String detailedResultsMessage = cw.toString();

        onFinishedUploading(numFileSuccesses, numFolderSuccesses, numFileFailures, numFolderFailures,
        						cancelled, exceptionOccurred, !initializationComplete, detailedResultsMessage);
    }

	private void invokeJSOnFinishedCalculating_later(int numFilesToUpload, int numFoldersToUpload, long numBytesToUpload)
	{
		class JSInvoker implements Runnable
		{
			int numFilesToUpload;
			int numFoldersToUpload;
			long numBytesToUpload;

			public JSInvoker(int numFilesToUpload, int numFoldersToUpload, long numBytesToUpload)
			{
				this.numFilesToUpload = numFilesToUpload;
				this.numFoldersToUpload = numFoldersToUpload;
				this.numBytesToUpload = numBytesToUpload;
			}

			public void run()
			{
				invokeJSOnFinishedCalculating(numFilesToUpload, numFoldersToUpload, numBytesToUpload);
			}
		}

        // invokeLater runs Runnables in the order they were queued, so this report stays in
        // sequence with earlier progress and start notices.
        SwingUtilities.invokeLater(new JSInvoker(numFilesToUpload, numFoldersToUpload, numBytesToUpload));
	}

	private void invokeJSOnFinishedUploading_later(int numFileSuccesses, int numFolderSuccesses, int numFileFailures, int numFolderFailures,
											boolean cancelled, boolean exceptionOccurred, boolean initializationExceptionOccurred, String detailedMessage)
	{
		class JSInvoker implements Runnable
		{
			int numFileSuccesses;
			int numFolderSuccesses;
			int numFileFailures;
			int numFolderFailures;
			boolean cancelled;
			boolean exceptionOccurred;
			boolean initializationExceptionOccurred;
			String detailedMessage;

			public JSInvoker(int numFileSuccesses, int numFolderSuccesses, int numFileFailures, int numFolderFailures,
			        boolean cancelled, boolean exceptionOccurred, boolean initializationExceptionOccurred, String detailedMessage)
			{
				this.numFileSuccesses = numFileSuccesses;
				this.numFolderSuccesses = numFolderSuccesses;
				this.numFileFailures = numFileFailures;
				this.numFolderFailures = numFolderFailures;
				this.cancelled = cancelled;
				this.exceptionOccurred = exceptionOccurred;
				this.initializationExceptionOccurred = initializationExceptionOccurred;
				this.detailedMessage = detailedMessage;
			}

			public void run()
			{
				invokeJSOnFinishedUploading(numFileSuccesses, numFolderSuccesses, numFileFailures, numFolderFailures,
						cancelled, exceptionOccurred, initializationExceptionOccurred, detailedMessage);
			}
		}

        // Queued behind any pending progress updates, so the page gets the final result after
        // them.
        SwingUtilities.invokeLater(new JSInvoker(numFileSuccesses, numFolderSuccesses, numFileFailures, numFolderFailures,
					cancelled, exceptionOccurred, initializationExceptionOccurred, detailedMessage));
	}

	/**
	 * IBulkUploadUI callbacks from the uploader; each one only queues work on the event thread and
	 * returns.
	 */
	public void onFinishedCalculating(int numFilesToUpload, int numFoldersToUpload, long numBytesToUpload)
	{
		invokeJSOnFinishedCalculating_later(numFilesToUpload, numFoldersToUpload, numBytesToUpload);
	}

	public void onFileUploadStart(File aFile)
	{
		reportFileStart_later(aFile.getName());
	}

	public void onFileUploadSuccess(int newFileID, File aFile)
	{
		// Each successful file or folder step triggers a progress refresh from the uploader's
		// current percentage.
		updateProgress_later();
	}

	public void onFolderCreationStart(File aDirectory)
	{
		reportFolderStart_later(aDirectory.getName());
	}

	public void onFolderCreationSuccess(int newFolderID)
	{
		updateProgress_later();
	}

	/**
	 * onInitializationException also uses this, so init and selection failures reach the page
	 * through the same JavaScript function as real upload results.
	 */
	public void onFinishedUploading(int numFileSuccesses, int numFolderSuccesses, int numFileFailures, int numFolderFailures,
						boolean cancelled, boolean exceptionOccurred, boolean initializationExceptionOccurred, String detailedMessage)
	{
		invokeJSOnFinishedUploading_later(numFileSuccesses, numFolderSuccesses, numFileFailures, numFolderFailures,
		        cancelled, exceptionOccurred, initializationExceptionOccurred, detailedMessage);
	}
}
