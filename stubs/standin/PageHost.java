/*
 * Stand-in for the browser's Java Plug-in and for the web page that embeds the applet. As the
 * plug-in it creates BulkUploadApplet, answers its <param> values, sets its page window and calls
 * init() and start(); as the page's script it chooses, counts and uploads files, printing a line
 * for every callback. The program ends when the upload is reported finished.
 *
 * Arguments are NAME=VALUE: the applet parameters servletURL, authTokenServletURL,
 * fileChooserDialogTitle and fileChooserApproveButtonText (one left out answers null);
 * pageServletURL and pageAuthTokenServletURL, which the page's bulkUploadCallback_getServletURL
 * and bulkUploadCallback_getAuthTokenServletURL answer; projectID, parentFolderID (-1 for the top
 * of the project) and documentLanguage. A line "cancel" on standard input is the page's Cancel
 * button.
 */
package standin;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.lansadex.collaboration.app.bulkupload.BulkUploadApplet;

import netscape.javascript.JSObject;

public class PageHost extends JSObject
{
    private final Map<String, String> arguments;
    private final BulkUploadApplet applet;

    private PageHost(Map<String, String> arguments, BulkUploadApplet applet)
    {
        this.arguments = arguments;
        this.applet = applet;
    }

    /** The page's JavaScript functions. */
    @Override
    public Object call(String name, Object[] args)
    {
        if ("bulkUploadCallback_getServletURL".equals(name))
            return arguments.get("pageServletURL");
        if ("bulkUploadCallback_getAuthTokenServletURL".equals(name))
            return arguments.get("pageAuthTokenServletURL");

        System.out.println(name + (null == args ? "()" : Arrays.toString(args)));
        if ("bulkUploadCallback_onFinishedCalculating".equals(name))
            applet.startUpload();
        else if ("bulkUploadCallback_onFinishedUploading".equals(name))
            System.exit(0);
        return null;
    }

    /** The plug-in's side of the applet: its <param> values. */
    public static class PlugIn implements AppletStub
    {
        private final Map<String, String> parameters;

        public PlugIn(Map<String, String> parameters)
        {
            this.parameters = parameters;
        }

        public String getParameter(String name)
        {
            return parameters.get(name);
        }

        public boolean isActive()
        {
            return true;
        }

        public URL getDocumentBase()
        {
            return null;
        }

        public URL getCodeBase()
        {
            return null;
        }

        public AppletContext getAppletContext()
        {
            return null;
        }

        public void appletResize(int width, int height)
        {
        }
    }

    public static void main(String[] args) throws Exception
    {
        Map<String, String> arguments = new HashMap<>();
        for (String argument : args)
        {
            int equals = argument.indexOf('=');
            arguments.put(argument.substring(0, equals), argument.substring(equals + 1));
        }

        // the plug-in's part
        BulkUploadApplet applet = new BulkUploadApplet();
        PageHost page = new PageHost(arguments, applet);
        applet.setStub(new PlugIn(arguments));
        JSObject.setWindow(applet, page);
        applet.init();
        applet.start();

        // the page's Cancel button
        Thread cancelButton = new Thread(() -> {
            try
            {
                BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
                for (String line = input.readLine(); null != line; line = input.readLine())
                {
                    if ("cancel".equals(line.trim()))
                    {
                        System.out.println("inProgress() = " + applet.inProgress());
                        applet.cancelOperation();
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        });
        cancelButton.setDaemon(true);
        cancelButton.start();

        // the page's script
        System.out.println("isLoaded() = " + applet.isLoaded());
        applet.setProjectID(Integer.parseInt(arguments.get("projectID")));
        applet.setParentFolderID(Integer.parseInt(arguments.get("parentFolderID")));
        applet.setDocumentLanguage(arguments.get("documentLanguage"));
        if (applet.showFileChooser())
        {
            System.out.println("getFilesToUpload() = " + applet.getFilesToUpload());
            System.out.println("getFoldersToUpload() = " + applet.getFoldersToUpload());
            applet.startUploadSizeCalculation();
        }
        else
        {
            System.out.println("No files were chosen.");
            System.exit(0);
        }
    }
}
