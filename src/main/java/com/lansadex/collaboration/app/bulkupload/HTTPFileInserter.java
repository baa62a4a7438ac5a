package com.lansadex.collaboration.app.bulkupload;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends each file or folder as one POST to the bulk upload servlet. The operation, IDs, session
 * and language travel in headers, while the name and contents go in the body.
 */
public class HTTPFileInserter implements IFileInserter
{
    //These are the header values used to identify the action being done
    private static final String SESSION_ID_HEADER = "PTCOLLABBUSID"; //session ID header
    private static final String IS_ONE_TIME_TOKEN_HEADER = "PTCOLLABBUIOTT"; //session ID is the one-time auth token
    private static final String IS_ONE_TIME_TOKEN_HEADER_TRUE_VALUE = "1";
    private static final String NEW_OBJECT_ID_HEADER = "PTCOLLABBUNOID"; //new object id header
    private static final String PARENT_FOLDER_ID_HEADER = "PTCOLLABBUFID"; //parentFolderId header
    private static final String PROJECT_ID_HEADER = "PTCOLLABBUPRID"; //projectID header
    private static final String DOCUMENT_LANGUAGE_HEADER = "PTCOLLABBUDOCLANG"; //document/folder language header
    private static final String OP_CODE_HEADER = "PTCOLLABBUOPC"; //the op code

    //These are the the form input names used in the body of the request
    private static final String FOLDER_NAME_PARAMETER = "FolderName";
    private static final String FILE_NAME_PARAMETER = "fileName";

    //ERROR_MESSAGE_BOUNDARY_TOKEN surrounds the error message inside a response body
    private static final String ERROR_MESSAGE_BOUNDARY_TOKEN = "PTCOLLABERRORMESSAGE";

    private static final int OP_CODE_FILE_UPLOAD = 1;
    private static final int OP_CODE_FOLDER_CREATE = 2;
    private static final int ERROR_MESSAGE_BOUNDARY_TOKEN_LENGTH = ERROR_MESSAGE_BOUNDARY_TOKEN.length();

    private URL bulkUploadServletURL; // the URL of the bulk upload servlet
    private String sessionID;
    /**
     * True while sessionID is still the token from setSessionID. Cleared once a response supplies
     * a session ID.
     */
    private boolean sessionIDIsOneTimeToken;
    private String documentLanguage;

    public HTTPFileInserter(URL servletURL)
    {
        this.bulkUploadServletURL = servletURL;
    }

    /**
     * Every request carries this token, marked as one-time, until a response returns a session ID.
     */
    public void setSessionID(String id)
    {
        sessionID = id;
        sessionIDIsOneTimeToken = true;
    }

    public void setDocumentLanguage(String languageCode)
    {
        documentLanguage = languageCode;
    }

    //Used for doing the uploads
    private HttpURLConnection getConnection(int opCode, int parentFolderID, int projectID, 
        String contentType)
    throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) bulkUploadServletURL.openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);


        connection.setRequestMethod("POST");

        //add the session ID header (if available)
        if (null != sessionID)
        {
            connection.addRequestProperty(SESSION_ID_HEADER,sessionID);
            if (sessionIDIsOneTimeToken)
                connection.addRequestProperty(IS_ONE_TIME_TOKEN_HEADER, IS_ONE_TIME_TOKEN_HEADER_TRUE_VALUE);
        }

        // A top-level parent is sent as -1, together with the project ID.
        connection.addRequestProperty(PARENT_FOLDER_ID_HEADER,""+parentFolderID);
        connection.addRequestProperty(PROJECT_ID_HEADER,""+projectID);
        connection.addRequestProperty(OP_CODE_HEADER, ""+opCode);
        if (null != documentLanguage)
            connection.addRequestProperty(DOCUMENT_LANGUAGE_HEADER, documentLanguage);

        // Folder creation passes null, so it sends no content type.
        if (null != contentType)
            connection.addRequestProperty("CONTENT-TYPE", contentType);

        //Make the actual connection to the server
        //the request body gets written later
        try
        {
            //throws
            connection.connect();
        }
        catch (IOException e)
        {
            IOException e2 = new IOException("Unable to connect to "+connection.getURL());
            e2.initCause(e);

            //throws
            throw(e2);
        }

        return connection;
    }

    //throws ResponseStatusException
    private void getResponse(HttpURLConnection connection)
    throws IOException,
        ResponseStatusException,
        NonFatalError
    {
        int responseCode;

        try
        {
            responseCode = connection.getResponseCode();
        }
        catch (IOException e)
        {
            //I/O exceptions when getting the response code are fatal errors!
            //Note that I/O exceptions thrown when reading the body of the response message
            //are not fatal, because the body is just an optional description of the response code

            IOException e2 = new IOException("Unable to get response code from "+connection.getURL());
            e2.initCause(e);

            //throws
            throw(e2);
        }

        // do an immediate save of the sessionID if it is returned to
        // us (it'll be overwritten on a subsequent http request)
        String newSessionID = connection.getHeaderField(SESSION_ID_HEADER);
        // Saved before the status is checked, so a session ID from a failed request is still used
        // for the next request.
        if (null != newSessionID)
        {
            sessionID = newSessionID;
            sessionIDIsOneTimeToken = false;
        }
        
        // The reason phrase also goes through the token parser. A null phrase becomes an empty
        // string.
        String responseMessage = parseCollabErrorMessageFromBodyText(connection.getResponseMessage());

        if (HttpURLConnection.HTTP_OK != responseCode)
        {
            //Special handling is required for non-fatal server-detected errors.

            //no content - to ignore empty file
            if (HttpURLConnection.HTTP_NO_CONTENT == responseCode)
            {
                connection.disconnect();
                //throws
                throw new EmptyFileException(); 
            }

            //precondition failed - to ignore overly-deep folder uploads
            if (HttpURLConnection.HTTP_PRECON_FAILED == responseCode)
            {
                connection.disconnect();
                //throws
                throw new FolderTooDeepException();
            }

            // The body is read best-effort, so a read failure leaves the buffer partial or empty.
            // Each line gets CRLF appended.
            StringBuffer errorMessageBuffer = new StringBuffer(5 * 1024);
            try
            {
                //throws
                InputStream errorStream = connection.getErrorStream();
                BufferedReader errorReader = new BufferedReader(
                    new InputStreamReader(errorStream));

                String nextLine;
                do
                {
                    //throws
                    nextLine = errorReader.readLine();
                    if (null != nextLine)
                        errorMessageBuffer.append(nextLine + "\r\n");

                } while (null != nextLine);
                errorReader.close();
            }
            catch (Exception e)
            {
                //ignore any IO exception, because the body of the response message,
                //if present, is merely an extended description of the error status
            }

            //look for a message enclosed in the error message boundary tokens
            String errorMessageFromBody = HTTPFileInserter.parseCollabErrorMessageFromBodyText(
                errorMessageBuffer.toString());

            ResponseStatusException statusException = new ResponseStatusException(
                connection.getURL().toString(), responseCode, responseMessage,
                errorMessageFromBody);

            // Disconnect the connection in order to release the underlying socket.
            connection.disconnect();
            throw statusException;
        }
    }

    //the same content type is used for every file
    private String getContentType(File file)
    {
        return "application/ptcollab-bulkupload";
    }

    //throws IOException
    public int insertDocument(int parentFolderID, int projectID, File theDocument)
    throws IOException,
        ResponseStatusException,
        NonFatalError
    {
        //return 0 if the response does not contain a new object ID header
        int newFileID = 0;

        String contentType = getContentType(theDocument);

        //throws
        HttpURLConnection connection = getConnection(OP_CODE_FILE_UPLOAD,
            parentFolderID, projectID, contentType);

        //tell the server the name of the file
        String fileNameData = FILE_NAME_PARAMETER + "=\"" + theDocument.getName() + "\"";
        // The body is fileName="name" in UTF-8, followed directly by the raw file bytes with no
        // separator. For example, a.txt holding hi sends fileName="a.txt"hi.
        byte[] bodyBytes = fileNameData.getBytes("UTF8"); //throws UnsupportedEncodingException

        //throws - for all possible socket I/O failures (errors opening the socket, and 
        //failures while the stream is open)
        OutputStream outputStream = connection.getOutputStream();

        //throws IOException - for all possible socket I/O failures
        //writes the filename data at the start of the request body
        outputStream.write(bodyBytes);

        FileInputStream inputStream = null;
        try
        {
            //throws
            inputStream = new FileInputStream(theDocument);

            // Copies in 16 KB chunks. The loop ends only when read returns -1.
            byte[] buffer = new byte[16 * 1024];
            int numBytesRead;
            do
            {
                //throws
                numBytesRead = inputStream.read(buffer);
                if (numBytesRead > 0)
                {
                    //throws IOException - for all possible socket I/O failures
                    outputStream.write(buffer, 0, numBytesRead);
                }
            } while (-1 != numBytesRead);
        }
        catch (IOException e)
        {
            // The request is not sent, so release the socket that connect() opened.
            connection.disconnect();
            throw e;
        }
        finally
        {
            // The file is closed even when reading it or writing the request fails.
            if (null != inputStream)
                inputStream.close();
        }

        //close the output request data stream and wait for the response
        outputStream.close();

        //getResponse() throws EmptyFileException or FolderTooDeepException for non-fatal errors,
        //and ResponseStatusException or IOException for fatal errors

        //does all of the socket I/O for reading the response
        getResponse(connection);

        //get the ID of the newly-created object
        newFileID = connection.getHeaderFieldInt(NEW_OBJECT_ID_HEADER, 0);

        // Disconnect the connection in order to release the underlying socket.
        connection.disconnect();

        // Returns 0 when the new-ID header is missing or not an integer. BulkUploader still counts
        // that upload as a success.
        return newFileID;
    }

    //throws IOException
    public int insertFolder(int parentFolderID, int projectID, File theFolder)
    throws IOException,
        ResponseStatusException,
        NonFatalError
    {
        String newFolderIDHeader;
        int newFolderID = 0;

        //throws
        HttpURLConnection connection = getConnection(OP_CODE_FOLDER_CREATE, parentFolderID,
            projectID, null);

        //supply the folder name
        String body = FOLDER_NAME_PARAMETER + "=" + theFolder.getName();
        // Unlike the file name, the folder name is not quoted: the body is FolderName=name in
        // UTF-8.
        byte[] bodyBytes = body.getBytes("UTF8"); //throws UnsupportedEncodingException

        //throws - for all possible socket I/O failures (errors opening the socket, and 
        //failures while the stream is open)
        OutputStream outputStream = connection.getOutputStream();

        //throws - for all possible socket I/O failures
        outputStream.write(bodyBytes);
        outputStream.close();

        //getResponse() throws EmptyFileException or FolderTooDeepException for non-fatal errors,
        //and ResponseStatusException or IOException for fatal errors

        //does all of the socket I/O for reading the response
        getResponse(connection); 

        //get the ID of the newly-created object
        newFolderIDHeader = connection.getHeaderField(NEW_OBJECT_ID_HEADER);

        // Disconnect the connection in order to release the underlying socket.
        connection.disconnect();

        //-----------------------------------
        //Now we have to perform checks on the server's response
        //-----------------------------------

        //check that we have an object ID
        if (null == newFolderIDHeader)
        {
            // Unlike files, a folder without a positive ID is fatal, because its members need that
            // ID as their parent.
            throw new IOException("Collab server did not return a new-folder-id header. URL="+
                this.bulkUploadServletURL);
        }

        //check that we have a non-blank object ID
        if (0 == newFolderIDHeader.length())
        {
            throw new IOException("Collab server returned a blank new-folder-id header");
        }

        //check that we have a well-formed object ID
        try
        {
            // parseInt rejects surrounding spaces, so " 12" is reported as malformed.
            newFolderID = Integer.parseInt(newFolderIDHeader);
        }
        catch(NumberFormatException e)
        {
            throw new IOException("Collab server returned a malformed new-folder-id header: "+
                newFolderIDHeader);
        }

        //check that we have a valid object ID
        if (newFolderID <= 0)
        {
            throw new IOException("Collab server returned newFolderID="+newFolderID);
        }

        //We have a non-blank, well-formed, valid new folder ID!
        return newFolderID;
    }

    //Look for a message enclosed in the error message boundary tokens
    static String parseCollabErrorMessageFromBodyText(String bodyText)
    {
        // Returns the text between the first two boundary tokens. With no token it returns the
        // whole text, and with no closing token the rest after the first. For example,
        // xPTCOLLABERRORMESSAGEDisk fullPTCOLLABERRORMESSAGEy gives Disk full.
        if (null == bodyText)
            return "";

        int firstIndex = bodyText.indexOf(ERROR_MESSAGE_BOUNDARY_TOKEN);
        if (-1 == firstIndex)
            return bodyText;

        int indexOfEndOfFirstToken = firstIndex + ERROR_MESSAGE_BOUNDARY_TOKEN_LENGTH;
        int secondIndex = bodyText.indexOf(ERROR_MESSAGE_BOUNDARY_TOKEN, indexOfEndOfFirstToken);
        //no closing token: take the rest of the text
        if (-1 == secondIndex)
            return bodyText.substring(indexOfEndOfFirstToken);
        return bodyText.substring(indexOfEndOfFirstToken, secondIndex);
    }
}
