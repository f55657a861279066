/*
 * Drives one whole launcher session and prints what it sees, asserting nothing. A LauncherRun
 * resets the app, starts the local ApiServer and signs in user 1. The user id is then cleared, so
 * the launcher opens signed out, and the account form is filled and submitted. The main looper and
 * the started services are pumped until the front page has rows and no spinner. The rows are then
 * printed and the decor view is drawn into a PNG under target, and the finally block stops the run
 * even when a step throws.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.UserSessionPrefs;
import android.view.View;

import com.pelvarel.api.classes.Episode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the launcher through its lifecycle against the API server stand-in, signed out: it
 * signs in on the sign-in screen with the data's account, prints the front page's rows and saves what the
 * screen shows to target/launch-container.png. Not a test: its name keeps it out of the test run,
 * `mvn test -Dtest=LaunchContainerStart` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchContainerStart
{
    @Test
    public void start() throws Exception
    {
        // The constructor already resets app state and starts the server, so every later step sits
        // inside the try and stop() always runs.
        LauncherRun run = new LauncherRun();
        try
        {
            // signed out, the launcher opens on its sign-in screen: the data's account signs in there
            UserSessionPrefs.getInstance().setUserId(0);
            final LaunchContainer launcher = run.open(new Intent(Intent.ACTION_MAIN));
            run.settle();
            System.out.println("Sign-in screen shown: " + launcher.findViewById(R.id.account_sign_in).isShown() + "; signing in as listener@example.com");
            run.submitAccount(launcher, R.id.account_sign_in, "listener@example.com", "listen123");
            // Both conditions must hold: rows can appear while the refresh spinner is still up.
            // runUntil fails the run if they do not hold within 20 s.
            run.runUntil(new Callable<Boolean>()
            {
                public Boolean call()
                {
                    return !LauncherRun.rows(launcher).isEmpty() && !LauncherRun.refreshing(launcher);
                }
            });
            // Advances the main looper's clock by two seconds, so delayed posts queued during the
            // load run before the rows are read.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

            List<Episode> rows = LauncherRun.rows(launcher);
            System.out.println("Front page of the API server stand-in at 127.0.0.1:" + run.server.port() + ", " + rows.size() + " episodes:");
            for (int i = 0; i < rows.size(); i++)
            {
                Episode episode = rows.get(i);
                // A row without a feed prints an empty show name instead of failing on null,
                // giving a line like " 3. : Title (date)".
                System.out.println(String.format("%2d. %s: %s (%s)", i + 1, episode.getFeed() == null ? "" : episode.getFeed().getName(), episode.getTitle(), episode.getDateText()));
            }

            View screen = launcher.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size. The @Config qualifiers fix this at
            // 360x640 dp on xhdpi, which is 720x1280 pixels at the 2x xhdpi density.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            // the first drawing starts the views' own animations (the refresh spinner's exit); the second shows them done
            screen.draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            screen.draw(new Canvas(bitmap));
            File png = new File("target/launch-container.png");
            try (FileOutputStream out = new FileOutputStream(png))
            {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }
        finally
        {
            run.stop();
        }
    }
}
