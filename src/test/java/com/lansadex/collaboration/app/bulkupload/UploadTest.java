/*
 * Runs uploads against a CollabServer on the loopback address, creating files under source and
 * checking what the server writes under store, in a subfolder per project. Every test starts a new
 * server with a maximum folder depth of 2 and captures its log. Some tests go through the applet
 * with a TestPage. Others build a BulkUploader directly with a Recorder, either running it on the
 * test thread with doUpload or on its own thread. Two tests check HTTPFileInserter on its own, one
 * of them against a minimal fake HTTP server.
 */
package com.lansadex.collaboration.app.bulkupload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.CollabServer;

class UploadTest
{
    /**
     * Two separate folders keep what the tests create apart from what the server writes, so
     * comparing them shows only what was uploaded.
     */
    @TempDir
    Path source;
    @TempDir
    Path store;
    /**
     * The server's log lines collect here, flushed on each line, for tests to search.
     */
    private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    private CollabServer server;
    private String servletURL;
    private String authTokenServletURL;

    @BeforeEach
    void startServer() throws Exception
    {
        // Port 0 lets the system choose a free port, which getPort then reports; with a maximum
        // depth of 2, a folder at the top of the project counts as depth 1.
        server = new CollabServer(0, store, 2, new PrintStream(serverLog, true));
        servletURL = "http://localhost:" + server.getPort() + CollabServer.BULK_UPLOAD_PATH;
        authTokenServletURL = "http://localhost:" + server.getPort() + CollabServer.AUTH_TOKEN_PATH;
    }

    @AfterEach
    void stopServer()
    {
        // A new server for each test keeps tokens, sessions and folder IDs from carrying over.
        server.stop();
    }

    private File file(String relativePath, byte[] content) throws IOException
    {
        Path path = source.resolve(relativePath);
        Files.createDirectories(path.getParent());
        return Files.write(path, content).toFile();
    }

    private File file(String relativePath) throws IOException
    {
        // The content is the path itself, so f.txt holds the text f.txt, which tests compare
        // against.
        return file(relativePath, relativePath.getBytes(StandardCharsets.UTF_8));
    }

    /** Relative path to content, or to "/" for a folder. */
    private static Map<String, String> tree(Path root) throws IOException
    {
        Map<String, String> tree = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(root))
        {
            // skip(1) drops the root itself, and keys are paths relative to the root. ISO-8859-1
            // maps each byte to one char, so binary files compare byte for byte.
            for (Path p : (Iterable<Path>) paths.skip(1)::iterator)
                tree.put(root.relativize(p).toString(),
                        Files.isDirectory(p) ? "/" : new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1));
        }
        return tree;
    }

    /** The page's part in the jobs that go through the applet. */
    private TestPage page() throws Exception
    {
        TestPage page = new TestPage(Map.of(), servletURL, authTokenServletURL);
        // Project 7 places uploads under store/7; parent -1 is the top of the project, which the
        // server resolves to that folder.
        page.applet.setProjectID(7);
        page.applet.setParentFolderID(-1);
        page.applet.setDocumentLanguage("en");
        return page;
    }

    /** Records what BulkUploader reports, for the rules tested below the applet. */
    private static class Recorder implements IBulkUploadUI
    {
        /**
         * New folder IDs, in the order the folders were created.
         */
        final List<Integer> folderIDs = new ArrayList<>();
        /**
         * Completes with seven values because initializationExceptionOccurred is dropped, so
         * details sits at index 6 here but at index 7 in the page callbacks.
         */
        final CompletableFuture<Object[]> finished = new CompletableFuture<>();
        /**
         * Tests replace this to act while a file upload is under way.
         */
        Runnable onFileUploadStart = () -> {};

        public void onFinishedCalculating(int fileCount, int folderCount, long totalBytes) {}
        public void onFolderCreationStart(File folder) {}
        public void onFolderCreationSuccess(int newFolderID) { folderIDs.add(newFolderID); }
        public void onFileUploadStart(File file) { onFileUploadStart.run(); }
        public void onFileUploadSuccess(int newFileID, File file) {}
        public void onFinishedUploading(int fileSuccesses, int folderSuccesses, int fileFailures, int folderFailures,
                boolean cancelled, boolean exceptionOccurred, boolean initializationExceptionOccurred, String details)
        {
            finished.complete(new Object[] {fileSuccesses, folderSuccesses, fileFailures, folderFailures,
                    cancelled, exceptionOccurred, details});
        }
    }

    /** BulkUploader with the two HTTP classes, joined as BulkUploadApplet.init joins them. */
    private BulkUploader uploader(Recorder ui, String authURL, int parentFolderID, List<File> files, List<File> folders)
            throws Exception
    {
        // authURL is a parameter so that a test can send the token request to the wrong servlet;
        // files and folders may be null.
        BulkUploader uploader = new BulkUploader(ui, new HTTPFileInserter(new URL(servletURL)),
                new HTTPAuthenticationAccess(new URL(authURL)));
        uploader.setProjectID(7);
        uploader.setParentFolderID(parentFolderID);
        uploader.setFileList(files);
        uploader.setFolderList(folders);
        return uploader;
    }

    private static Object[] uploadInThread(Recorder ui, BulkUploader uploader) throws Exception
    {
        // The size is computed before the upload thread starts, and the result comes from the
        // Recorder rather than from a return value.
        uploader.computeUploadSize();
        uploader.startUploadThread();
        return ui.finished.get(30, TimeUnit.SECONDS);
    }

    @Test
    void uploadsATreeThatArrivesUnchanged() throws Exception
    {
        // The generator is seeded, so the bytes are the same on every run.
        byte[] binary = new byte[100_000];
        new Random(1).nextBytes(binary);
        File top = file("top.txt");
        file("dir/inner.bin", binary);
        file("dir/sub/deep.txt");
        Files.createDirectories(source.resolve("dir/empty"));
        TestPage page = page();

        // Uploads top.txt and the folder dir, whose tree holds inner.bin, sub/deep.txt and the
        // empty folder empty.
        Object[] result = page.upload(top, source.resolve("dir").toFile());

        // 3 files (top.txt, inner.bin, deep.txt) and 3 folders (dir, sub, empty); sub and empty
        // sit at depth 2, the server's maximum, so none of them is refused.
        assertArrayEquals(new Object[] {3, 3, 0, 0, false, false, false, ""}, result);
        // The same relative paths and bytes on both sides show that the folder structure survives,
        // the empty folder included.
        assertEquals(tree(source), tree(store.resolve("7")));
        assertTrue(page.calls.contains("bulkUploadCallback_onBeginningFolder[sub]"));
        assertTrue(page.calls.contains("bulkUploadCallback_onBeginningFile[inner.bin]"));
        assertTrue(page.calls.contains("bulkUploadCallback_onProgressUpdate[100]"));
    }

    @Test
    void parentFolderAndLanguageArriveAtTheServer() throws Exception
    {
        Recorder ui = new Recorder();
        Files.createDirectories(source.resolve("d"));
        // doUpload runs on this thread, so the folder's new ID is recorded before the next line
        // reads it.
        uploader(ui, authTokenServletURL, -1, null, List.of(source.resolve("d").toFile())).doUpload();
        // The same Recorder is reused: its finished future keeps the first report, but only
        // folderIDs is read here.
        BulkUploader second = uploader(ui, authTokenServletURL, ui.folderIDs.get(0), List.of(file("f.txt")), null);
        second.setDocumentLanguage("de");

        second.doUpload();

        assertEquals("f.txt", Files.readString(store.resolve("7/d/f.txt")));
        // The server logs the parent and the language for each file, so this line proves that both
        // values arrived.
        assertTrue(serverLog.toString().contains("parent " + ui.folderIDs.get(0) + " language de"), serverLog.toString());
    }

    @Test
    void cancelDuringAnUploadIsReportedAsCancelled() throws Exception
    {
        TestPage page = page();
        page.cancelOnFile = "big.bin";

        Object[] result = page.upload(file("big.bin", new byte[30_000_000]), file("next.txt"), file("last.txt"));

        // Cancel was asked for as big.bin began, yet big.bin counts as one success; cancelled is
        // true and no later file is stored.
        assertArrayEquals(new Object[] {1, 0, 0, 0, true, false, false, ""}, result);
        assertFalse(Files.exists(store.resolve("7/next.txt")));
    }

    @Test
    void emptyFilesAndTooDeepFoldersAreSkippedAlone() throws Exception
    {
        file("a/empty.txt", new byte[0]);
        file("a/b/tooDeep/lost.txt");
        file("a/b/kept.txt");
        file("a/sibling/kept.txt");
        Recorder ui = new Recorder();

        // Only folder a is chosen. Its depths are a 1, b and sibling 2, and tooDeep 3, which is
        // over the server's maximum of 2.
        Object[] result = uploadInThread(ui, uploader(ui, authTokenServletURL, -1, null, List.of(source.resolve("a").toFile())));

        // Both kept.txt files succeed, and so do folders a, b and sibling; one file and one folder
        // fail, and exceptionOccurred stays false, so these failures do not end the upload.
        assertArrayEquals(new Object[] {2, 3, 1, 1, false, false}, List.of(result).subList(0, 6).toArray());
        String details = (String) result[6];
        assertTrue(details.contains("Did not upload empty file: " + source.resolve("a/empty.txt")), details);
        assertTrue(details.contains("maximum depth constraint on the Collaboration Server: " + source.resolve("a/b/tooDeep")), details);
        // A refused folder skips only its own subtree, so the sibling and b's own file are still
        // stored.
        assertTrue(Files.exists(store.resolve("7/a/sibling/kept.txt")) && Files.exists(store.resolve("7/a/b/kept.txt")));
        assertFalse(Files.exists(store.resolve("7/a/b/tooDeep")));
    }

    @Test
    void fatalAnswersEndTheUploadWithTheServersMessage() throws Exception
    {
        File f = file("f.txt");
        Recorder ui = new Recorder();
        // Parent 999 is unknown to the server, so the first file gets a 404.
        Object[] unknownParent = uploadInThread(ui, uploader(ui, authTokenServletURL, 999, List.of(f, file("g.txt")), null));
        // A new Recorder is needed because the first one's future is already complete and would
        // ignore a second report.
        ui = new Recorder();
        // The token URL here is the bulk upload servlet, which answers the token request with a
        // 400.
        Object[] tokenRefused = uploadInThread(ui, uploader(ui, servletURL, -1, List.of(f), null));

        // No file is counted at all, not even g.txt as a failure: the 404 ends the whole upload
        // with exceptionOccurred true.
        assertArrayEquals(new Object[] {0, 0, 0, 0, false, true}, List.of(unknownParent).subList(0, 6).toArray());
        // The details give the status and URL and the file being sent, then a blank line, the
        // status text and the server's message from between its error tokens.
        assertEquals("Response code 404 returned from " + servletURL + "\r\nwhile uploading file " + f.getAbsolutePath()
                + "\r\n\r\nNot Found\r\nUnknown parent folder ID 999", unknownParent[6]);
        assertEquals(true, tokenRefused[5]);
        // This message names no file, because the failure came while getting the token, before any
        // file was sent.
        assertEquals("Response code 400 returned from " + servletURL + "\r\nBad Request\r\nNot a bulk upload request",
                tokenRefused[6]);
    }

    @Test
    void parsesTheMessageBetweenErrorTokens()
    {
        // null gives an empty string, and text with no token comes back whole; text between two
        // tokens is cut out, and after a single token the rest is kept to the end, line break
        // included.
        assertEquals("", HTTPFileInserter.parseCollabErrorMessageFromBodyText(null));
        assertEquals("plain text", HTTPFileInserter.parseCollabErrorMessageFromBodyText("plain text"));
        assertEquals("Disk full", HTTPFileInserter.parseCollabErrorMessageFromBodyText(
                "xPTCOLLABERRORMESSAGEDisk fullPTCOLLABERRORMESSAGEy"));
        assertEquals("rest\r\n", HTTPFileInserter.parseCollabErrorMessageFromBodyText("xPTCOLLABERRORMESSAGErest\r\n"));
    }

    @Test
    void insertFolderRefusesABadNewFolderIdHeader() throws Exception
    {
        // A one-element array lets the handler lambda see each new answer.
        String[] newFolderID = new String[1];
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", exchange -> {
            if (null != newFolderID[0])
                exchange.getResponseHeaders().set("PTCOLLABBUNOID", newFolderID[0]);
            // -1 sends no response body; only the status and the optional header matter here.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        fake.start();
        try
        {
            HTTPFileInserter inserter = new HTTPFileInserter(new URL("http://localhost:" + fake.getAddress().getPort() + "/"));
            // Missing, blank, non-numeric and zero IDs each make insertFolder throw an IOException
            // with its own message.
            for (String[] answer : new String[][] {{null, "did not return a new-folder-id header"},
                    {"", "returned a blank new-folder-id header"}, {"1x", "returned a malformed new-folder-id header: 1x"},
                    {"0", "returned newFolderID=0"}})
            {
                newFolderID[0] = answer[0];
                IOException e = assertThrows(IOException.class, () -> inserter.insertFolder(-1, 7, source.toFile()));
                assertTrue(e.getMessage().contains(answer[1]), e.getMessage());
            }
            newFolderID[0] = "12";
            // A positive numeric header comes back as the new folder ID.
            assertEquals(12, inserter.insertFolder(-1, 7, source.toFile()));
        }
        finally
        {
            // The server is stopped in finally so that a failed assertion does not leave it
            // running.
            fake.stop(0);
        }
    }

    @Test
    void settersAreRefusedWhileAnOperationIsInProgress() throws Exception
    {
        Recorder ui = new Recorder();
        BulkUploader uploader = uploader(ui, authTokenServletURL, -1, List.of(file("f.txt")), null);
        List<String> refusals = new ArrayList<>();
        // Runs while the upload is under way, when each of the five setters must throw.
        ui.onFileUploadStart = () -> {
            for (Executable setter : new Executable[] {() -> uploader.setParentFolderID(1), () -> uploader.setProjectID(1),
                    () -> uploader.setDocumentLanguage("fr"), () -> uploader.setFileList(null), () -> uploader.setFolderList(null)})
                refusals.add(assertThrows(Exception.class, setter).getMessage());
        };

        uploader.doUpload();

        // Each refusal carries the same message; assertThrows accepts any exception type here.
        assertEquals(Collections.nCopies(5, "Cannot call this method while an operation is in progress."), refusals);
        // The refused setProjectID(1) changed nothing, so the file still lands under project 7.
        assertEquals("f.txt", Files.readString(store.resolve("7/f.txt")));
    }
}
