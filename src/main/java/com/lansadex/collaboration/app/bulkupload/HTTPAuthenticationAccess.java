/*
 * Fetches the session token for bulk uploads from an authentication servlet over HTTP, and
 * BulkUploader passes that token to the file inserter. getAuthenticationToken opens the
 * connection, lets getResponse check the status, and reads the body only after that check passes.
 * Any status other than 200 becomes a ResponseStatusException, whose message is the text found
 * between the error boundary tokens in the error body.
 */
package com.lansadex.collaboration.app.bulkupload;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPAuthenticationAccess implements IAuthenticationAccess
{
    private URL authenticationServletURL;

    public HTTPAuthenticationAccess(URL url)
    {
        this.authenticationServletURL = url;
    }

    public String getAuthenticationToken()
    throws IOException,
        ResponseStatusException
    {
        // With no URL configured, no request is made and the token is null, so HTTPFileInserter
        // sends no session header.
        if (null == authenticationServletURL)
            return null;

        HttpURLConnection connection = getConnection();

        //throws
        getResponse(connection);

        // Only a 200 reply gets here: the token is the body's first line, later lines are ignored,
        // and an empty body yields null.
        InputStream responseInputStream = connection.getInputStream();
        BufferedReader responseBodyReader = new BufferedReader(
            new InputStreamReader(responseInputStream));

        String responseBody = responseBodyReader.readLine();
        responseBodyReader.close();
        return responseBody;
    }

    //Used for requesting the authentication token
    private HttpURLConnection getConnection()
    throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) authenticationServletURL.openConnection();
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);

        //Make the actual connection to the server
        try
        {
            //throws
            conn.connect();
        }
        catch (IOException e)
        {
            // The URL goes into the new message, and initCause keeps the original failure for the
            // stack trace.
            IOException e2 = new IOException("Unable to connect to "+conn.getURL());
            e2.initCause(e);

            //throws
            throw(e2);
        }

        return conn;
    }

    //throws
    private void getResponse(HttpURLConnection connection)
    throws IOException,
        ResponseStatusException
    {
        int responseCode = connection.getResponseCode();
        String responseMessage = connection.getResponseMessage();

        if (HttpURLConnection.HTTP_OK != responseCode)
        {
            StringBuffer errorMessageBuffer = new StringBuffer(5 * 1024);
            // If there is no error stream or reading fails, the catch below leaves the buffer
            // empty or partly filled, so the status code is still reported.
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

            // Unlike HTTPFileInserter, the reason phrase is passed through without boundary-token
            // parsing.
            throw new ResponseStatusException(
                connection.getURL().toString(), responseCode, responseMessage,
                errorMessageFromBody);
        }
    }
}
