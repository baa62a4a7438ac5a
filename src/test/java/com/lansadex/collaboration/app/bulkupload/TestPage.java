/*
 * Acts as the web page for one BulkUploadApplet in the tests. Construction gives the applet a
 * PageHost.PlugIn holding the given parameters and registers this object as its page window, and
 * only then runs init and start, since init reads parameters and may call the page. Each page
 * function the applet calls arrives in call, which records it and answers the two URL requests
 * from the constructor's arguments. call also completes the calculated and finished futures that
 * tests wait on, and can cancel at a chosen file. choose and upload drive the modal chooser and
 * the count-then-upload sequence from the test thread.
 */
package com.lansadex.collaboration.app.bulkupload;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;
import standin.PageHost;

/** Plays the page around one BulkUploadApplet, recording its callbacks; the plug-in is PageHost.PlugIn. */
class TestPage extends JSObject
{
    final String pageServletURL;
    final String pageAuthTokenServletURL;
    final BulkUploadApplet applet = new BulkUploadApplet();
    /**
     * This is a thread-safe list, because callbacks may arrive on threads other than the test
     * thread that reads it.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Each future takes the args of the first matching callback; complete ignores any later call,
     * so a second report never replaces the first.
     */
    final CompletableFuture<Object[]> calculated = new CompletableFuture<>();
    final CompletableFuture<Object[]> finished = new CompletableFuture<>();
    /**
     * Names the file whose onBeginningFile callback makes the page cancel; null never matches.
     */
    volatile String cancelOnFile;
    /**
     * Written by the helper thread in choose and polled by its loop; it is never cleared, so a
     * TestPage serves a single choose.
     */
    volatile JFileChooser shownChooser;

    TestPage(Map<String, String> parameters, String pageServletURL, String pageAuthTokenServletURL)
    {
        this.pageServletURL = pageServletURL;
        this.pageAuthTokenServletURL = pageAuthTokenServletURL;
        // The stub and the window must be in place before init, which reads parameters and may ask
        // the page for the URLs.
        applet.setStub(new PageHost.PlugIn(parameters));
        JSObject.setWindow(applet, this);
        applet.init();
        applet.start();
    }

    @Override
    public Object call(String name, Object[] args)
    {
        // A call without arguments is stored as its bare name, and one with arguments as the name
        // plus a list, e.g. bulkUploadCallback_onBeginningFile[inner.bin].
        calls.add(name + (null == args ? "" : Arrays.toString(args)));
        if ("bulkUploadCallback_getServletURL".equals(name))
            return pageServletURL;
        if ("bulkUploadCallback_getAuthTokenServletURL".equals(name))
            return pageAuthTokenServletURL;
        // These branches fall through to return null.
        if ("bulkUploadCallback_onFinishedCalculating".equals(name))
            calculated.complete(args);
        if ("bulkUploadCallback_onFinishedUploading".equals(name))
            finished.complete(args);
        // Cancelling here asks for it as that file begins; in UploadTest that file is still
        // counted as uploaded.
        if ("bulkUploadCallback_onBeginningFile".equals(name) && args[0].equals(cancelOnFile))
            applet.cancelOperation();
        return null;
    }

    /** Calls showFileChooser() while another thread picks the files in the dialog and approves it. */
    boolean choose(File... files)
    {
        // showFileChooser does not return until the dialog closes, so the picking has to run on
        // this helper thread.
        Thread user = new Thread(() -> {
            while (null == shownChooser)
            {
                try
                {
                    // Every 50 ms the showing windows are searched on the event thread, where
                    // Swing components are read, until one of them holds a JFileChooser.
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window w : Window.getWindows())
                            if (w.isShowing() && null == shownChooser)
                                shownChooser = findChooser(w);
                    });
                    Thread.sleep(50);
                }
                catch (Exception e)
                {
                    // Any failure here, an interrupt included, ends only this helper thread.
                    throw new RuntimeException(e);
                }
            }
            // Selecting and approving also run on the event thread; approving closes the dialog,
            // which lets showFileChooser return.
            SwingUtilities.invokeLater(() -> {
                shownChooser.setSelectedFiles(files);
                shownChooser.approveSelection();
            });
        });
        user.start();
        return applet.showFileChooser();
    }

    private static JFileChooser findChooser(Container container)
    {
        // Depth-first search of the component tree that gives the first JFileChooser found, or
        // null.
        if (container instanceof JFileChooser)
            return (JFileChooser) container;
        for (Component child : container.getComponents())
        {
            // Only containers can hold children, so any other component ends its branch.
            JFileChooser found = child instanceof Container ? findChooser((Container) child) : null;
            if (null != found)
                return found;
        }
        return null;
    }

    /** Chooses the files, counts them and, when that is reported, uploads them. */
    Object[] upload(File... files) throws Exception
    {
        // The size report must come before startUpload is called; each get throws a
        // TimeoutException if its report is late.
        choose(files);
        applet.startUploadSizeCalculation();
        calculated.get(30, TimeUnit.SECONDS);
        applet.startUpload();
        return finished.get(60, TimeUnit.SECONDS);
    }
}
