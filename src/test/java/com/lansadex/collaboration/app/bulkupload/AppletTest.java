/*
 * Tests the applet's own setup and file choosing through a TestPage, with no upload server behind
 * it. The tests cover init taking the servlet URLs from the page when the parameters lack them,
 * and a bad servlet URL being reported as a finished upload with an error. They also check the
 * chooser's texts, the name lists it yields, and the count of chosen files, folders and bytes.
 */
package com.lansadex.collaboration.app.bulkupload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppletTest
{
    /**
     * JUnit gives each test a new empty folder here and deletes it afterwards.
     */
    @TempDir
    Path dir;

    /**
     * Writes the content under dir, creating any missing parent folders, and gives back the
     * written file; the tests take its parent when they need a folder.
     */
    private File file(String relativePath, String content) throws Exception
    {
        Path path = dir.resolve(relativePath);
        Files.createDirectories(path.getParent());
        return Files.writeString(path, content).toFile();
    }

    @Test
    void initAsksThePageForUrlsLeftOutOfTheParameters() throws Exception
    {
        TestPage page = new TestPage(Map.of(), "http://localhost:1/bulkupload", "http://localhost:1/authtoken");

        // With neither URL parameter set, the page is asked for both URLs in this order, each with
        // no arguments, since a call with arguments would be recorded with a bracketed list after
        // its name.
        assertEquals(List.of("bulkUploadCallback_getServletURL", "bulkUploadCallback_getAuthTokenServletURL"), page.calls);
        // The security manager is system-wide, so it stays installed for the tests that run later
        // in the same JVM.
        assertTrue(System.getSecurityManager() instanceof BulkUploadSecurityManager);
        SwingUtilities.invokeAndWait(() -> {}); // an init error would have been reported by now
        // finished stays undone, so init made no onFinishedUploading report with these port-1
        // URLs.
        assertFalse(page.finished.isDone());
    }

    @Test
    void malformedServletUrlIsReportedAsAnError() throws Exception
    {
        TestPage page = new TestPage(Map.of("servletURL", "no-protocol/bulkupload"), null, null);

        Object[] result = page.finished.get(10, TimeUnit.SECONDS);
        // The first seven values are the four counts, all zero, then cancelled false and both
        // exception flags true; the eighth is the details text.
        assertArrayEquals(new Object[] {0, 0, 0, 0, false, true, true}, List.of(result).subList(0, 7).toArray());
        // The details hold the exception's text followed by a stack trace that includes the
        // applet's init frame.
        assertTrue(((String) result[7]).startsWith("java.net.MalformedURLException: no protocol"), (String) result[7]);
        assertTrue(((String) result[7]).contains("at com.lansadex.collaboration.app.bulkupload.BulkUploadApplet.init"));
    }

    @Test
    void approvedChooserGivesFileAndFolderNames() throws Exception
    {
        TestPage page = new TestPage(Map.of("servletURL", "http://localhost:1/bulkupload",
                "fileChooserDialogTitle", "Pick", "fileChooserApproveButtonText", "Send"), null, null);
        File folder = file("d/inner.txt", "x").getParentFile();

        // The folder is passed in like a file; showFileChooser gives true because the dialog was
        // approved.
        assertTrue(page.choose(file("a.txt", "abc"), file("b.bin", "12345"), folder));

        assertEquals("Pick", page.shownChooser.getDialogTitle());
        assertEquals("Send", page.shownChooser.getApproveButtonText());
        // Files come as name?byteCount joined by colons: a.txt holds the 3 bytes abc and b.bin the
        // 5 bytes 12345; the folder d appears only by name, in its own list.
        assertEquals("a.txt?3:b.bin?5", page.applet.getFilesToUpload());
        assertEquals("d", page.applet.getFoldersToUpload());
    }

    @Test
    void sizeCalculationCountsFilesFoldersAndBytes() throws Exception
    {
        TestPage page = new TestPage(Map.of("servletURL", "http://localhost:1/bulkupload"), null, null);
        file("d/b.txt", "1234");
        file("d/e/c.txt", "12345");
        // Chosen are a.txt and folder d, which holds b.txt and a subfolder e with c.txt.
        page.choose(file("a.txt", "abc"), dir.resolve("d").toFile());

        page.applet.startUploadSizeCalculation();

        // Files a.txt, b.txt and c.txt make 3; folders d and e make 2, so the chosen folder counts
        // as well as its subfolder; bytes are 3 + 4 + 5 = 12, reported as a long.
        assertArrayEquals(new Object[] {3, 2, 12L}, page.calculated.get(10, TimeUnit.SECONDS));
    }
}
