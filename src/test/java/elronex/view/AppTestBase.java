/*
 * Base class that runs the app under Robolectric against a local API server whose answers are JSON
 * files. Before each test it points Constants.API_URL at the server, writes the default answers,
 * clears the player singletons and registers the stream with the media player shadow. Tests then
 * call launch and drive the UI. Their waits (settle, waitFor, frames) run the main looper and
 * watch the paths the server records.
 */
package elronex.view;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import elronex.stub.ApiServer;
import elronex.view.activities.MainActivity;
import elronex.view.constants.Constants;
import elronex.view.radio.RadioNotificationService;
import elronex.view.radio.RadioPlayer;

/**
 * Runs the app under Robolectric against the API replacement, serving JSON that each test writes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * A fresh temporary folder per test serves as the server's document root, so files never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    protected ApiServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApi() throws Exception {
        server = new ApiServer(data.getRoot(), 0);
        // Set before any activity starts, because ApiFactory reads Constants.API_URL each time it
        // builds an adapter.
        Constants.API_URL = server.url();
        nowPlaying("Artist", "Song", "Program");
        // Numerically 1.10 is newer than 1.9, so this checks that versions are compared part by
        // part rather than as text.
        write("app_config", "{\"android\":{\"currentVersion\":\"1.10\",\"minimumVersion\":\"1.9\"}}");
        // These statics outlive a single test in the same JVM; setting them to null makes each
        // test build a new player.
        for (Field field : new Field[]{RadioPlayer.class.getDeclaredField("instance"),
                RadioNotificationService.class.getDeclaredField("player")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        // Without media info for this address the shadow media player cannot prepare the stream.
        // The two numbers are the duration and the preparation delay in milliseconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://stream.example/live"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stopApi() {
        if (controller != null) {
            // The activity is paused and stopped before the server goes away.
            controller.pause().stop();
        }
        server.stop();
    }

    /**
     * The file is named after the endpoint with a .json suffix, in the server's root folder.
     */
    protected void write(String name, String json) throws IOException {
        Files.write(new File(data.getRoot(), name + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    protected void nowPlaying(String artist, String song, String program) throws IOException {
        // The image addresses point back at this server under /img/, so a test can see that an
        // image was actually requested.
        write("now_playing", "{\"ArtistName\":\"" + artist + "\",\"SongName\":\"" + song
                + "\",\"SongImage\":\"" + server.url() + "/img/" + song + "\",\"ProgramName\":\"" + program
                + "\",\"ProgramImage2\":\"" + server.url() + "/img/" + program + "\"}");
    }

    /**
     * Launches MainActivity and waits until the live screen has its first answer.
     */
    protected MainActivity launch() throws Exception {
        // setup runs create, start and resume, then settle lets the first requests answer.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /**
     * Draws the window a second long, so animations such as the drawer's run to their end.
     */
    protected void frames() {
        // Twenty steps of 50 ms make one second of looper time. The window is drawn into a bitmap
        // at each step, so animations that advance while drawing reach their end.
        View root = activity.getWindow().getDecorView();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds or five seconds pass.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 100 checks 50 ms apart, about five seconds in all, before the test fails.
        for (int i = 0; i < 100; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not reached");
    }

    /**
     * Lets the requests under way answer: runs the main looper until the server has been quiet a
     * while.
     */
    protected void settle() throws Exception {
        // The loop ends only after six checks in a row, about 300 ms, see no new request. Any new
        // request resets the count to zero.
        int quiet = 0;
        while (quiet < 6) {
            int count = server.requests.size();
            Thread.sleep(50);
            idle();
            quiet = count == server.requests.size() ? quiet + 1 : 0;
        }
    }
}
