/*
 * Work runs on a single-thread executor, so passes never overlap and each start command ends with
 * stopSelf on that thread. Cancellation uses a generation counter: each task captures the value
 * when it starts, a cancel increments it and disconnects the open connection, and every loop polls
 * isCancelled. A pass refreshes the offline lists, queues missing episodes under the count and
 * retry limits, downloads them one by one while storage allows, and then works the pre-load queue.
 * Its finally block always resets statuses, reports completion and schedules a storage update.
 */
package com.pelvarel.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v7.DeviceStatusMonitor;
import android.text.TextUtils;

import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.api.classes.QueueItem;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.TextFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Saves the audio of the episodes that the offline lists keep into the app's storage, then works
 * the audio pre-load queue. DOWNLOAD_EPISODES (stationId, listId, forceDownload, count) runs one
 * pass on a worker thread; passes run one after another. CANCEL_DOWNLOAD stops the running pass
 * and the waiting ones. Each episode's start and end goes out as a local DOWNLOAD_PROGRESS
 * broadcast (episodeId, downloaded, progress, total), the end of a pass as DOWNLOAD_COMPLETE
 * (stationId, listId, count, total, cancelled).
 */
public class DownloadService extends Service {
    private static final String TAG = DownloadService.class.getSimpleName();

    /** Download status of an episode: none (or done), waiting in this pass, being downloaded. */
    private static final int STATUS_NONE = 0, STATUS_QUEUED = 1, STATUS_DOWNLOADING = 2;

    /** An episode that failed this often is tried again only when forced or after storage is cleared. */
    private static final int MAX_RETRIES = 3;

    /**
     * One thread, so passes and the stops queued behind them run strictly in arrival order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Each pass remembers the value it started under; a cancel moves it on. */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * The connection in use, published so that cancel on another thread can disconnect it;
     * volatile for that cross-thread read.
     */
    private volatile HttpURLConnection connection = null;
    private StitcherDatabase database;
    private DeviceStatusMonitor storage;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        StitcherApp.initialize(getApplication());
        database = StitcherDatabase.getInstance();
        storage = DeviceStatusMonitor.getInstance();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // A null intent gives a null action, and the task below then only stops the service.
        final String action = (intent == null) ? null : intent.getAction();
        if (ApiConstants.debugDownload)
            StitcherLogger.d(TAG, "onStartCommand(): startId = " + startId + " : action = " + action);
        if ("CANCEL_DOWNLOAD".equals(action))
            cancel();
        // Captured when the command arrives, so a cancel sent later also cancels this pass while
        // it waits in the queue; a download started after a cancel runs normally.
        final int pass = generation.get();
        // The stop is queued behind the work, so a cancel never stops the service under a pass
        // that is still winding down.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked again here because the task may have waited behind a long pass.
                    // Missing extras default to ids 0, no forcing and a limit of 100 episodes.
                    if ("DOWNLOAD_EPISODES".equals(action) && !isCancelled(pass))
                        downloadEpisodes(pass, intent.getLongExtra("stationId", 0L), intent.getLongExtra("listId", 0L),
                                intent.getBooleanExtra("forceDownload", false), intent.getIntExtra("count", 100));
                } catch (Exception e) {
                    // Any failure is only logged; the finally block still stops this start.
                    StitcherLogger.e(TAG, e);
                } finally {
                    // stopSelf with this start id stops the service only if no newer start has
                    // come in, so queued commands keep it alive.
                    stopSelf(startId);
                }
            }
        });
        // The system does not restart the service if it is killed; an interrupted pass waits for
        // the next command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancelling first makes a running pass leave its loops; shutdown then lets the queued
        // tasks finish but accepts no new ones.
        cancel();
        executor.shutdown();
        super.onDestroy();
    }

    private void cancel() {
        // Every pass started under an older value now reports itself cancelled.
        generation.incrementAndGet();
        // Read once into a local, because the worker may clear the field at any moment.
        HttpURLConnection current = connection;
        // Disconnecting from this thread makes a blocked read on the worker end with an exception,
        // which fetch treats as a cancel.
        if (current != null)
            current.disconnect();
    }

    private boolean isCancelled(int pass) {
        // Any later cancel makes the values differ, and the counter is never reset.
        return generation.get() != pass;
    }

    /**
     * Up to count episodes of the offline lists that are not on disk yet are downloaded in list
     * order, while downloading is allowed; each is marked downloaded in the database.
     */
    private void downloadEpisodes(int pass, long stationId, long listId, boolean forceDownload, int count) {
        // refreshOfflineEpisodes fills feeds and missing; queue holds what this pass will try and
        // is walked again in the finally block.
        List<Feed> feeds = new ArrayList<Feed>();
        List<Episode> missing = new ArrayList<Episode>();
        List<Episode> queue = new ArrayList<Episode>();
        int downloaded = 0;
        try {
            // With no directory, everything except the finally block is skipped, and the pass
            // reports 0 of 0.
            File dir = storage.ensureStorageDirectory();
            List<Episode> kept = (dir == null) ? null : database.refreshOfflineEpisodes(feeds, missing, new HashSet<String>(), new HashSet<String>(), new ArrayList<Episode>());
            // A null result ends the pass early, and the finally block still broadcasts
            // completion.
            if (kept == null)
                return;
            // Stores the refreshed lists on the shared monitor; setStatus later walks the kept
            // list.
            storage.setDownloadFeeds(feeds);
            storage.setListenLaterEpisodes(kept);
            for (Episode episode : missing) {
                // Keeps database order and takes the first count episodes that have a file name
                // and, unless forcing, fewer than three failed tries. For example, count 2 with
                // retries 0, 3 and 1 queues the first and the third.
                if ((queue.size() < count) && !TextUtils.isEmpty(TextFormatter.getEpisodeFileName(episode))
                        && (forceDownload || (episode.getRetry() < MAX_RETRIES))) {
                    queue.add(episode);
                    // Marked as queued up front, so the listen-later copies show the whole pass
                    // before any download begins.
                    setStatus(episode, STATUS_QUEUED);
                }
            }
            // The loop stops at the end of the queue, on a cancel, or once canDownload turns
            // false; the episodes left over stay queued until the finally block resets them.
            for (int i = 0; (i < queue.size()) && !isCancelled(pass) && storage.canDownload(); i++) {
                Episode episode = queue.get(i);
                setStatus(episode, STATUS_DOWNLOADING);
                // The start event sends i of total with downloaded false; for the first of 5
                // episodes this is 0/5, and its end event is 1/5.
                sendProgress(episode, false, i, queue.size());
                // Written under the episode's own file name with no byte limit; the database row
                // is updated only if the file landed, because && short-circuits.
                boolean saved = fetch(pass, episode.getUrl(), new File(dir, TextFormatter.getEpisodeFileName(episode)), Long.MAX_VALUE)
                        && database.updateEpisodeFilesInTransaction(episode, dir);
                // A save clears the retries. A failure raises the count only when not cancelled,
                // so cancelling never uses up a try.
                if (saved) {
                    database.clearRetries(episode);
                    downloaded++;
                } else if (!isCancelled(pass)) {
                    database.incrementRetryCount(episode);
                }
                // Reset before the end event, so listeners read the final state.
                setStatus(episode, STATUS_NONE);
                sendProgress(episode, saved, i + 1, queue.size());
            }
            // Pre-loads run only after the downloads, under the same pass and cancel check.
            preload(pass, dir);
        } finally {
            // Episodes that a cancel or an exception left queued or downloading are set back to
            // none.
            for (Episode episode : queue)
                if (episode.getDownloadStatus() != STATUS_NONE)
                    setStatus(episode, STATUS_NONE);
            // count is the number saved and total the number queued. cancelled is read at this
            // point, so a cancel after the loop still reports true.
            StitcherApp.sendLocalBroadcast(new Intent("DOWNLOAD_COMPLETE").putExtra("stationId", stationId).putExtra("listId", listId)
                    .putExtra("count", downloaded).putExtra("total", queue.size()).putExtra("cancelled", isCancelled(pass)));
            // Scheduled on every exit, including the early returns.
            storage.scheduleStorageUpdate();
        }
    }

    /**
     * Works the pre-load queue: a row with ping 0 saves the audio as its episode's file, a row
     * with ping 1 only requests up to size bytes of it. A row is removed once done, or after its
     * last failed attempt.
     */
    private void preload(int pass, File dir) {
        // Entries are taken in the order the database returns them, and each is tried at most once
        // per pass.
        for (QueueItem item : database.getQueueEntries()) {
            if (isCancelled(pass) || !storage.canDownload())
                return;
            // Only ping 0 rows look up an episode to save under.
            Episode episode = (item.ping == 0) ? database.getPlaylistItem(item.episodeId) : null;
            String fileName = TextFormatter.getEpisodeFileName(episode);
            // Without a file name there is no target, and the fetch below only reads.
            File target = TextUtils.isEmpty(fileName) ? null : new File(dir, fileName);
            // A file already on disk counts as done without a request. With no target the read
            // stops near item.size bytes; with a target it reads to the end.
            boolean done = ((target != null) && target.exists())
                    || fetch(pass, item.url, target, (target == null) ? item.size : Long.MAX_VALUE);
            if (done && (target != null))
                database.updateEpisodeFilesInTransaction(episode, dir);
            // attempts counts earlier failures. With MAX_RETRIES at 3, a row at 2 that fails now
            // is removed instead of being raised to 3; a cancelled attempt leaves the count
            // unchanged.
            if (done || (item.attempts + 1 >= MAX_RETRIES))
                database.updateQueueEntry(item.id);
            else if (!isCancelled(pass))
                database.setDownloadStatus(item.id, item.attempts + 1);
        }
    }

    /**
     * Reads up to limit bytes from url into target (through a ".part" file that is renamed at the
     * end), or only reads them when target is null. False on any failure or a cancel.
     */
    private boolean fetch(int pass, String url, File target, long limit) {
        // Writing through a .part file means the target appears only when complete, by rename, so
        // a failure never leaves a partial target.
        File part = (target == null) ? null : new File(target.getPath() + ".part");
        HttpURLConnection current = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // A malformed url throws here and is caught below as a failure.
            current = (HttpURLConnection) new URL(url).openConnection();
            current.setConnectTimeout(storage.getRequestTimeout());
            current.setReadTimeout(storage.getReadTimeout());
            connection = current;
            // a cancel that comes while the connection is being made can't close it yet: checked once it is made
            current.connect();
            // Only 2xx responses are read: 404 / 100 = 4 fails, and 206 / 100 = 2 passes.
            if (isCancelled(pass) || (current.getResponseCode() / 100 != 2))
                return false;
            in = current.getInputStream();
            out = (part == null) ? null : new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            long total = 0L;
            int n;
            // The limit is checked before each read, so up to one buffer past it can be read. With
            // full 8192-byte reads, a limit of 10000 stops after 16384 bytes.
            while ((total < limit) && ((n = in.read(buffer)) >= 0)) {
                // Checked once per buffer, so a cancel stops the copy within one read.
                if (isCancelled(pass))
                    return false;
                if (out != null)
                    out.write(buffer, 0, n);
                total += n;
            }
            // With no target, reading up to the limit is the whole job.
            if (out == null)
                return true;
            // Closed before the rename so all bytes are written; then nulled so the finally block
            // does not close it again.
            out.close();
            out = null;
            // renameTo reports failure by returning false rather than throwing, and the part file
            // is then deleted in the finally block.
            return part.renameTo(target);
        } catch (Exception e) {
            // Errors caused by a cancel's disconnect are expected and are not logged.
            if (!isCancelled(pass))
                StitcherLogger.e(TAG, "fetch(): " + url, e);
            return false;
        } finally {
            // Cleared on every exit, so a later cancel never disconnects a finished connection.
            connection = null;
            try {
                if (out != null)
                    out.close();
                if (in != null)
                    in.close();
            } catch (Exception ignored) {
            }
            if (current != null)
                current.disconnect();
            // After a successful rename the part file no longer exists, so this deletes only after
            // a failure.
            if ((part != null) && part.exists())
                part.delete();
        }
    }

    /**
     * Sets the status on the episode and on its copies in the list that the offline progress
     * reads, with the file name that the database gave it.
     */
    private void setStatus(Episode episode, int status) {
        episode.setDownloadStatus(status);
        for (Episode copy : storage.getListenLaterEpisodes()) {
            // Copies are matched by id, skipping the object itself, which was set above.
            if ((copy != episode) && (copy.getId() == episode.getId())) {
                copy.setDownloadStatus(status);
                copy.setFileName(episode.getFileName());
            }
        }
    }

    /**
     * progress counts the episodes finished before this event, out of total queued.
     */
    private void sendProgress(Episode episode, boolean downloaded, int progress, int total) {
        StitcherApp.sendLocalBroadcast(new Intent("DOWNLOAD_PROGRESS").putExtra("episodeId", episode.getId())
                .putExtra("downloaded", downloaded).putExtra("progress", progress).putExtra("total", total));
    }
}
