/*
 * Exercises the live screen's now-playing data against the test HTTP server. The first answer
 * fills the song and program lines and triggers requests for both images. A failed or JSON-null
 * answer still closes the loading dialog, and having no network shows an alert and sends no
 * request. Advancing the main looper by ten seconds runs a poll, which pushes a new song into the
 * footer of whichever screen is shown and into a song_info service intent. Tests change the
 * server's data with write() and nowPlaying() before launching or polling.
 */
package elronex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class LiveTest extends AppTestBase {

    /**
     * Throws ClassCastException if the view with that id is not a TextView, and
     * NullPointerException if root has no such view.
     */
    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void liveScreenShowsNowPlayingAndRequestsItsImages() throws Exception {
        launch();
        assertEquals("Artist - Song", text(activity.findViewById(R.id.content_frame), R.id.song_name_txt));
        assertEquals("Program YAYINDA", text(activity.findViewById(R.id.content_frame), R.id.program_name_txt));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.program_name_layout).getVisibility());
        // The image requests run asynchronously, so waitFor keeps checking the server's request
        // log until both paths appear.
        waitFor(() -> server.requests.contains("/img/Song") && server.requests.contains("/img/Program"));
        // Every dialog shown so far, the loading dialog included, must be closed once the answer
        // is applied.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void loadingDialogClosesAfterAFailedOrEmptyAnswer() throws Exception {
        // A null body means no now_playing entry at all, made by recreating the data directory
        // empty, while "null" is a JSON null body.
        for (String body : new String[]{null, "null"}) {
            if (body == null) {
                data.delete();
                data.create();
            } else {
                write("now_playing", body);
            }
            launch();
            assertTrue(server.requests.contains("/now_playing"));
            assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
            // Stopping the old activity and resetting ShadowDialog makes get(0) in the next round
            // refer to the new activity's loading dialog.
            controller.pause().stop();
            ShadowDialog.reset();
        }
    }

    @Test
    public void offlineShowsTheAlertAndRequestsNothing() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the app sees as being offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        launch();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.no_connection), text(alert.getWindow().getDecorView(), android.R.id.message));
        assertTrue(server.requests.isEmpty());
    }

    /**
     * Drains the whole started-service queue and keeps only the last song_info intent, so ones
     * queued at launch are skipped; it returns null if none was started.
     */
    private Intent lastSongInfo() {
        Intent last = null;
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if ("radio.action.song_info".equals(started.getAction())) {
                last = started;
            }
        }
        return last;
    }

    private void poll() throws Exception {
        // idleFor runs every main-looper task due within ten seconds, which must include the next
        // poll; settle then lets its request and UI update finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        settle();
    }

    @Test
    public void pollUpdatesTheLiveScreenAndTheNotificationOnANewSong() throws Exception {
        launch();
        nowPlaying("Other", "New Song", "Program");
        poll();
        assertEquals("Other - New Song", text(activity.findViewById(R.id.content_frame), R.id.song_name_txt));
        Intent songInfo = lastSongInfo();
        assertEquals("Other - New Song", songInfo.getStringExtra("songname"));
        // The image URL is the server base plus "/img/" and the raw song name, here "New Song"
        // with its space.
        assertEquals(server.url() + "/img/New Song", songInfo.getStringExtra("artisturl"));

        // Only the artist changes here and the text stays "Other - New Song", so a new song is
        // detected by its name alone.
        nowPlaying("Someone Else", "New Song", "Program");
        poll();
        assertEquals("Other - New Song", text(activity.findViewById(R.id.content_frame), R.id.song_name_txt));

        // a song without a name, polled twice, breaks nothing
        write("now_playing", "{\"ArtistName\":\"Talk\"}");
        poll();
        poll();
    }

    @Test
    public void pollUpdatesTheFooterOfTheScreenShown() throws Exception {
        launch();
        int song = 0;
        // Each of these screens has its own footer; the counter gives Song 1, Song 2 and Song 3,
        // so every poll brings a name not seen before.
        for (int id : new int[]{R.id.nav_top, R.id.nav_frequency, R.id.nav_stream}) {
            activity.selectMenuItem(id);
            settle();
            nowPlaying("Artist", "Song " + ++song, "Program");
            poll();
            assertEquals("Artist - Song " + song, text(activity.findViewById(R.id.content_frame), R.id.song_name_txt));
        }
    }
}
