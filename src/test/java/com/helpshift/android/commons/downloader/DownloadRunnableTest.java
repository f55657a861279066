/*
 * Runs DownloadRunnable synchronously against a one-shot HTTP server on a loopback socket, with
 * the downloader's key-value storage kept in an in-memory map. Each test scripts a raw HTTP reply
 * with serve, calls download, and checks what the finish listener recorded in success and result.
 */
package com.helpshift.android.commons.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.helpshift.android.commons.downloader.contracts.DownloaderKeyValueStorage;
import com.helpshift.android.commons.downloader.contracts.OnDownloadFinishListener;
import com.helpshift.android.commons.downloader.storage.DownloadManagerDbStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadRunnableTest
{
    /**
     * Backs the downloader's key-value storage; every set succeeds and get returns null for
     * unknown keys.
     */
    private final Map<String, Serializable> values = new HashMap<>();
    private final DownloaderKeyValueStorage storage = new DownloaderKeyValueStorage()
    {
        @Override
        public boolean set(String key, Serializable value)
        {
            values.put(key, value);
            return true;
        }

        @Override
        public Object get(String key)
        {
            return values.get(key);
        }
    };
    private ServerSocket server;
    private boolean success;
    /**
     * The listener's last value: a file path on success in the file test, an exception on failure.
     */
    private Object result;

    /** Answers one request on a loopback port with the given bytes, then closes the connection. */
    private String serve(final String response) throws IOException
    {
        // Port 0 with a backlog of 1; the socket is kept in a field so close() in @After can shut
        // it after each test.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = server.accept())
            {
                // Reads header lines up to the blank line that ends the request, so the reply is
                // written only after the whole request has arrived.
                BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                while (!request.readLine().isEmpty());
                OutputStream out = socket.getOutputStream();
                // ISO-8859-1 maps each char to one byte, so Content-Length 11 matches the 11
                // characters of "whole reply".
                out.write(response.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            catch (IOException ignored)
            {
            }
        }).start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/attachments/report.txt";
    }

    @After
    public void close() throws IOException
    {
        server.close();
    }

    private void download(String url, boolean writeToFile)
    {
        OnDownloadFinishListener listener = (ok, downloaded, value) -> {
            success = ok;
            result = value;
        };
        // run() is called directly, so the download finishes and the listener fires before the
        // assertions.
        new DownloadRunnable(RuntimeEnvironment.getApplication(), storage, url,
                new DownloadConfig.Builder().setWriteToFile(writeToFile).create(), listener, null).run();
    }

    @Test
    public void aServerThatIgnoresTheRangeReplacesThePartialFile() throws Exception
    {
        String url = serve("HTTP/1.1 200 OK\r\nContent-Length: 11\r\nConnection: close\r\n\r\nwhole reply");
        // Puts the 5 bytes of "whole" where the runnable looks for a partial download; the server
        // still answers 200 with the full body, so the file must be overwritten, since appending
        // would give "wholewhole reply".
        File cached = new DownloadManagerDbStorage(RuntimeEnvironment.getApplication(), storage, null, false).getCachedFile(url);
        try (FileOutputStream partial = new FileOutputStream(cached))
        {
            partial.write("whole".getBytes(StandardCharsets.UTF_8));
        }

        download(url, true);

        assertTrue(success);
        assertEquals("whole reply", new String(Files.readAllBytes(new File((String) result).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aReplyCutOffMidwayIsAFailure() throws Exception
    {
        // The chunk header announces 0x40 = 64 bytes but only 14 arrive before the server closes,
        // so the read ends early.
        download(serve("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n40\r\n{\"faqs\": [1, 2"), false);

        assertFalse(success);
        assertTrue(result instanceof IOException);
    }
}
