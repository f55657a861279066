/*
 * Extends Handler so each message id or runnable has at most one pending copy. Every post first
 * removes queued entries with the same what or the same runnable, then enqueues, so repeated posts
 * replace rather than stack. MonotonicClock produces evenly spaced deadlines. NamedRunnable gives
 * runnables a readable toString for logs. RunnableChainTask runs a list of runnables in the
 * background and the last one on the main thread.
 */
package android.support.v7;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.utils.StitcherLogger;

/**
 * <p/>
 * Safe-guarded Handler that only processes a single instance of each given "what_id".
 */
public class MessageHandler extends Handler {
    private static final String TAG = MessageHandler.class.getSimpleName();

    public MessageHandler(Looper looper) {
        super(looper);
    }

    /**
     * The lock makes remove-then-send one step relative to other posts on this handler, so two
     * threads posting the same id cannot both leave a copy queued.
     */
    public void postEmptyMessage(int what) {
        synchronized (this) {
            super.removeMessages(what);

            super.sendEmptyMessage(what);
        }
    }

    public void postEmptyMessageDelayed(int what, long delay) {
        synchronized (this) {
            super.removeMessages(what);

            super.sendEmptyMessageDelayed(what, delay);
        }
    }

    /**
     * Null messages are ignored; a non-null one replaces any pending message with the same what,
     * whatever its arguments.
     */
    public void postMessage(Message msg) {
        synchronized (this) {
            if (msg != null) {
                super.removeMessages(msg.what);

                super.sendMessage(msg);
            }
        }
    }

    public void postMessageDelayed(Message msg, long delay) {
        synchronized (this) {
            if (msg != null) {
                super.removeMessages(msg.what);

                super.sendMessageDelayed(msg, delay);
            }
        }
    }

    /**
     * Removal matches the same Runnable instance, so a new instance with identical behavior is not
     * deduplicated.
     */
    public void postRunnableDelayed(Runnable r, long delay) {
        synchronized (this) {
            super.removeCallbacks(r);

            super.postDelayed(r, delay);
        }
    }

    public void cancelMessages(int... what_ids) {
        synchronized (this) {
            for (int what : what_ids) {
                super.removeMessages(what);
            }
        }
    }

    /**
     * nextTime moves lastTime up to now if it has fallen behind, then adds interval. With interval
     * 1000 and lastTime 0 at uptime 5000, it returns 6000; called again at 5200, it returns 7000
     * because 6000 is still ahead.
     */
    public static class MonotonicClock {

        private long interval = 0;
        private long lastTime = 0;

        public MonotonicClock(long interval) {
            setInterval(interval);
        }

        /**
         * Calls nextTime, so reading the remaining time also advances the schedule by one
         * interval.
         */
        public long getRemainingMillis() {
            return nextTime() - SystemClock.uptimeMillis();
        }

        public void setInterval(long interval) {
            this.interval = interval;
        }

        public long nextTime() {
            final long now = SystemClock.uptimeMillis();

            if (lastTime < now) {
                lastTime = now;
            }

            lastTime += interval;

            return lastTime;
        }
    }

    public static class NamedRunnable implements Runnable {

        private final String name;

        public NamedRunnable(String name) {
            // An empty or null name becomes "anonymous#" plus the hash code when debugCache is on,
            // and otherwise an empty string.
            this.name = TextUtils.isEmpty(name) ? ApiConstants.debugCache ? "anonymous#" + hashCode() : "" : name;
        }

        @Override
        public void run() {
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class RunnableChainTask extends AsyncTask<Runnable, Void, Runnable> {

        // Runs all but the last task in the background; the last one runs on the UI thread
        protected Runnable runChain(Runnable... tasks) {
            if (tasks == null || tasks.length <= 0) {
                return null;
            }

            // runGuarded skips nulls and catches each task's Exception, so one failure does not
            // stop later tasks. With tasks a, b, c, a and b run here and c is returned for
            // onPostExecute.
            for (int index = 0; index < tasks.length - 1; index++) {
                runGuarded(tasks[index]);
            }

            return tasks[tasks.length - 1];
        }

        protected void runStep(Runnable step) {
            runGuarded(step);
        }

        protected void runGuarded(Runnable task) {
            if (task == null) {
                return;
            }
            try {
                if (ApiConstants.debugCache) {
                    StitcherLogger.d(TAG, "CHAIN >>> " + task);
                }
                task.run();
            } catch (Exception e) {
                StitcherLogger.e(TAG, e);
            }
        }

        @Override
        protected Runnable doInBackground(Runnable[] params) {
            return runChain(params);
        }

        /**
         * AsyncTask calls this on the main thread with the runnable returned by doInBackground;
         * the null from an empty chain is skipped by runGuarded.
         */
        @Override
        protected void onPostExecute(Runnable runnable) {
            runStep(runnable);
        }
    }
}
