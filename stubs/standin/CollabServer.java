/*
 * Stand-in for the collaboration server's auth-token servlet and bulk upload servlet, written from
 * what HTTPAuthenticationAccess and HTTPFileInserter send and expect. It listens on the loopback
 * address only and stores folders and files under a store folder, one subfolder per project ID.
 * It prints one line for each request.
 *
 * Start: standin.CollabServer PORT STORE_FOLDER MAX_FOLDER_DEPTH
 */
package standin;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CollabServer
{
    public static final String AUTH_TOKEN_PATH = "/authtoken";
    public static final String BULK_UPLOAD_PATH = "/bulkupload";
    private static final String ERROR_MESSAGE_TOKEN = "PTCOLLABERRORMESSAGE";
    private static final byte[] FILE_NAME_START = "fileName=\"".getBytes(StandardCharsets.UTF_8);
    private static final String FOLDER_NAME_START = "FolderName=";

    private final HttpServer server;
    private final Path store;
    private final int maxFolderDepth;
    private final PrintStream log;
    // the server's default executor handles one request at a time, so plain collections do
    private final Set<String> unusedTokens = new HashSet<>();
    private final Set<String> sessions = new HashSet<>();
    private final Map<Integer, Path> folders = new HashMap<>();
    private int lastID = 0;

    private static class Failure extends Exception
    {
        final int status;

        Failure(int status, String message)
        {
            super(message);
            this.status = status;
        }
    }

    public CollabServer(int port, Path store, int maxFolderDepth, PrintStream log) throws IOException
    {
        this.store = store.toAbsolutePath();
        this.maxFolderDepth = maxFolderDepth;
        this.log = log;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(AUTH_TOKEN_PATH, this::issueToken);
        server.createContext(BULK_UPLOAD_PATH, this::bulkUpload);
        server.start();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void issueToken(HttpExchange exchange) throws IOException
    {
        String token = UUID.randomUUID().toString();
        unusedTokens.add(token);
        log.println(exchange.getRequestMethod() + " " + AUTH_TOKEN_PATH + ": new one-time token -> 200");
        send(exchange, 200, (token + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private void bulkUpload(HttpExchange exchange) throws IOException
    {
        Headers headers = exchange.getRequestHeaders();
        String opCode = headers.getFirst("PTCOLLABBUOPC");
        String line = exchange.getRequestMethod() + " " + BULK_UPLOAD_PATH + " op " + opCode;
        try
        {
            checkSession(exchange);
            if (!"POST".equals(exchange.getRequestMethod()) || !("1".equals(opCode) || "2".equals(opCode)))
                throw new Failure(400, "Not a bulk upload request");

            int parentID = intHeader(headers, "PTCOLLABBUFID");
            Path parent = (-1 == parentID) ? store.resolve("" + intHeader(headers, "PTCOLLABBUPRID")) : folders.get(parentID);
            if (null == parent)
                throw new Failure(404, "Unknown parent folder ID " + parentID);
            line += " parent " + parentID;

            byte[] body = exchange.getRequestBody().readAllBytes();
            Path created = "2".equals(opCode) ? createFolder(parent, body) : writeFile(parent, body);
            if (null == created)
            {
                log.println(line + ": empty file -> 204");
                send(exchange, 204, null);
                return;
            }
            int newID = ++lastID;
            if ("2".equals(opCode))
                folders.put(newID, created);
            else
                line += " language " + headers.getFirst("PTCOLLABBUDOCLANG");
            log.println(line + ": " + created + " -> 200, ID " + newID);
            exchange.getResponseHeaders().set("PTCOLLABBUNOID", "" + newID);
            send(exchange, 200, null);
        }
        catch (Failure f)
        {
            log.println(line + ": " + f.getMessage() + " -> " + f.status);
            send(exchange, f.status, (ERROR_MESSAGE_TOKEN + f.getMessage() + ERROR_MESSAGE_TOKEN).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A one-time token becomes a new session; no session header is the page's signed-in session. */
    private void checkSession(HttpExchange exchange) throws Failure
    {
        Headers headers = exchange.getRequestHeaders();
        String sessionID = headers.getFirst("PTCOLLABBUSID");
        if (null == sessionID)
            return;
        if ("1".equals(headers.getFirst("PTCOLLABBUIOTT")))
        {
            if (!unusedTokens.remove(sessionID))
                throw new Failure(403, "Unknown or used one-time token");
            String newSessionID = UUID.randomUUID().toString();
            sessions.add(newSessionID);
            exchange.getResponseHeaders().set("PTCOLLABBUSID", newSessionID);
        }
        else if (!sessions.contains(sessionID))
            throw new Failure(403, "Unknown session");
    }

    private Path createFolder(Path parent, byte[] body) throws Failure, IOException
    {
        String text = new String(body, StandardCharsets.UTF_8);
        if (!text.startsWith(FOLDER_NAME_START))
            throw new Failure(400, "No FolderName");
        Path folder = parent.resolve(text.substring(FOLDER_NAME_START.length()));
        // the project's folder is depth 0, a folder at the top of the project depth 1
        int depth = folder.getNameCount() - store.getNameCount() - 1;
        if (depth > maxFolderDepth)
            throw new Failure(412, "Folder depth " + depth + " is over the maximum of " + maxFolderDepth);
        return Files.createDirectories(folder);
    }

    /** Gives null for a file with no bytes. */
    private Path writeFile(Path parent, byte[] body) throws Failure, IOException
    {
        int nameEnd = FILE_NAME_START.length;
        while (nameEnd < body.length && '"' != body[nameEnd])
            nameEnd++;
        if (!Arrays.equals(body, 0, FILE_NAME_START.length, FILE_NAME_START, 0, FILE_NAME_START.length)
                || nameEnd == body.length)
            throw new Failure(400, "No fileName");
        String name = new String(body, FILE_NAME_START.length, nameEnd - FILE_NAME_START.length, StandardCharsets.UTF_8);
        if (nameEnd + 1 == body.length)
            return null;
        Files.createDirectories(parent);
        return Files.write(parent.resolve(name), Arrays.copyOfRange(body, nameEnd + 1, body.length));
    }

    private static int intHeader(Headers headers, String name) throws Failure
    {
        try
        {
            return Integer.parseInt(headers.getFirst(name));
        }
        catch (NumberFormatException e)
        {
            throw new Failure(400, "Missing or malformed " + name);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, null == body ? -1 : body.length);
        if (null != body)
            exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException
    {
        CollabServer server = new CollabServer(Integer.parseInt(args[0]), Paths.get(args[1]), Integer.parseInt(args[2]), System.out);
        System.out.println("Listening on http://localhost:" + server.getPort() + " (auth token " + AUTH_TOKEN_PATH
                + ", bulk upload " + BULK_UPLOAD_PATH + "), storing into " + server.store);
    }
}
