/*
 * Downloads one URL on the calling thread and reports the outcome through the finish listener. In
 * file mode the body is streamed into a cached file obtained from DownloadManagerDbStorage, and a
 * Range header lets the download resume from bytes already on disk. In the other mode the body is
 * read as text, gunzipped when the server says so, and handed over as a JSONObject, a JSONArray or
 * the raw StringBuilder. The constructor parses the URL, and run() does nothing if that parse
 * failed.
 */
package com.helpshift.android.commons.downloader;

import android.content.Context;
import android.util.Log;

import com.helpshift.android.commons.downloader.contracts.DownloaderKeyValueStorage;
import com.helpshift.android.commons.downloader.contracts.OnDownloadFinishListener;
import com.helpshift.android.commons.downloader.contracts.OnProgressChangedListener;
import com.helpshift.android.commons.downloader.storage.DownloadManagerDbStorage;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadRunnable implements Runnable {

    private static final String TAG = DownloadRunnable.class.getSimpleName();
    private DownloadConfig downloadConfig;
    private OnDownloadFinishListener onDownloadFinishListener;
    private OnProgressChangedListener onProgressChangedListener;
    private DownloaderKeyValueStorage storage;
    private Context context;
    /**
     * The original string is kept as well as the parsed URL because it is the key for the cached
     * file and the value passed to every listener call.
     */
    private String urlString;
    private URL url;

    /**
     * If the URL is malformed, the error is logged and the finish listener is told at once. url and
     * both listener fields stay null, so run() then does nothing.
     */
    public DownloadRunnable(final Context context, DownloaderKeyValueStorage storage, String url,
                            DownloadConfig downloadConfig, OnDownloadFinishListener onDownloadFinishListener,
                            OnProgressChangedListener onProgressChangedListener) {
        try {
            this.context = context;
            this.storage = storage;
            this.urlString = url;
            this.downloadConfig = downloadConfig;
            this.url = new URL(url);
            this.onDownloadFinishListener = onDownloadFinishListener;
            this.onProgressChangedListener = onProgressChangedListener;
        } catch (MalformedURLException e) {
            Log.d(TAG, "Malformed URL ", e);
            onDownloadFinishListener.onDownloadFinish(false, url, e);
        }
    }

    @Override
    public void run() {
        // url is null only when the constructor could not parse it, and that failure has already
        // been reported there.
        if (url != null) {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            try {
                // Thread.interrupted() also clears the flag. A task interrupted before it starts
                // reports failure through the InterruptedException catch below without opening a
                // connection.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // The storage is built fresh on each run from the config's external directory and
                // no-media flag, and it maps the URL string to its cached file.
                final DownloadManagerDbStorage downloadManagerDbStorage = new DownloadManagerDbStorage(context, storage,
                        downloadConfig.getExternalStorageDirectoryPath(), downloadConfig.isNoMedia());
                final File cachedFile = downloadManagerDbStorage.getCachedFile(urlString);
                // A file that does not exist has length 0, so a fresh download asks for
                // "bytes=0-".
                long previousFileSize = cachedFile.length();
                // Resume from the bytes already present in the cached file
                connection.setRequestProperty("Range", "bytes=" + previousFileSize + "-");

                InputStream instr = null;
                FileOutputStream fout = null;
                try {
                    // getInputStream sends the request, so the Range header must be set before
                    // this call.
                    instr = connection.getInputStream();

                    if (downloadConfig.isWriteToFile()) {
                        // For a 206 reply this is the length of the remaining part only, not of
                        // the whole file.
                        final int fileSize = connection.getContentLength();

                        // A server that ignores the Range header answers 200 with the whole body,
                        // which then replaces the cached bytes instead of following them.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                            previousFileSize = 0;
                        }
                        //If you append true fileOutputStream would append the download data with the existing one
                        fout = new FileOutputStream(cachedFile, previousFileSize > 0);

                        byte data[] = new byte[1024];
                        long progressBytes;
                        int count;

                        while ((count = instr.read(data, 0, 1024)) != -1) {
                            if (count >= 0) {
                                fout.write(data, 0, count);
                                // Progress is the file size on disk over the bytes cached before
                                // plus the bytes in this reply. For example, with 500 cached, a
                                // 206 reply of 1500 and 1024 bytes written so far, the file holds
                                // 1524 bytes, and 1524 / 2000 * 100 truncates to 76.
                                progressBytes = (long) ((float) cachedFile.length() / (previousFileSize + fileSize) * 100.0F);

                                if (onProgressChangedListener != null)
                                    onProgressChangedListener.onProgressChanged(urlString, (int) progressBytes);
                            } else {
                                throw new EOFException();
                            }
                        }

                        // This runs only once the stream reaches end of input, so a read error
                        // leaves the cache entry in place for a later resume.
                        downloadManagerDbStorage.removeCachedFile(urlString);
                        onDownloadFinishListener.onDownloadFinish(true, urlString, cachedFile.getAbsolutePath());
                        // Clears any interrupt flag set during the download so it does not affect
                        // later work on this thread.
                        Thread.interrupted();
                    } else {
                        // Only a header whose key is exactly "Content-Encoding" is checked, and
                        // only its first value. The value "gzip" wraps the stream so the text
                        // below is decompressed.
                        Map<String, List<String>> headerFields = connection.getHeaderFields();
                        for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                            if (entry.getKey() != null && entry.getKey().equals("Content-Encoding")) {
                                List<String> value = entry.getValue();
                                if (value.get(0).equalsIgnoreCase("gzip")) {
                                    instr = new GZIPInputStream(instr);
                                }
                                break;
                            }
                        }
                        // The reader decodes with the platform default charset.
                        InputStreamReader is_r = new InputStreamReader(instr);
                        StringBuilder sb = new StringBuilder();
                        BufferedReader br = new BufferedReader(is_r);
                        String line;
                        try {
                            // readLine drops line breaks, so lines are joined without separators.
                            // A read error is logged and reported as a failure below.
                            while ((line = br.readLine()) != null) {
                                sb.append(line);
                            }
                        } catch (IOException e) {
                            Log.d(TAG, "IO Exception ex", e);
                            throw e;
                        }

                        try {
                            // The body is tried first as a JSON object, then as an array, and last
                            // it is passed as the raw StringBuilder. All three report success, so
                            // the listener has to check the type of the result it gets.
                            JSONObject response = new JSONObject(sb.toString());
                            onDownloadFinishListener.onDownloadFinish(true, urlString, response);
                        } catch (JSONException e) {
                            try {
                                JSONArray responseArray = new JSONArray(sb.toString());
                                onDownloadFinishListener.onDownloadFinish(true, urlString, responseArray);
                            } catch (JSONException e1) {
                                onDownloadFinishListener.onDownloadFinish(true, urlString, sb);
                            }
                        }
                    }

                } catch (IOException ex) {
                    onDownloadFinishListener.onDownloadFinish(false, urlString, ex);
                    Log.d(TAG, "Exception IO", ex);
                } finally {
                    // Cleanup runs whether the transfer succeeded or failed: the input is closed,
                    // the connection is disconnected and the file stream is closed.
                    if (instr != null) {
                        try {
                            instr.close();
                        } catch (IOException e) {
                            onDownloadFinishListener.onDownloadFinish(false, urlString, e);
                            Log.d(TAG, "Exception IO", e);
                        }
                    }
                    connection.disconnect();
                    if (fout != null) {
                        try {
                            fout.close();
                        } catch (IOException e) {
                            onDownloadFinishListener.onDownloadFinish(false, urlString, e);
                            Log.d(TAG, "Exception IO", e);
                        }
                    }
                }

            } catch (IOException ex) {
                onDownloadFinishListener.onDownloadFinish(false, urlString, ex);
                Log.d(TAG, "Exception IO", ex);
            } catch (InterruptedException ex) {
                onDownloadFinishListener.onDownloadFinish(false, urlString, ex);
                Log.d(TAG, "Exception Interrupted", ex);
            }
        }
    }
}
