/*
 * Covers playback through the RadioPlayer instance and RadioNotificationService. The live screen's
 * button only asks the service for start and play, while footer buttons toggle the player
 * directly. The service reacts to commands, notification broadcasts and phone call states, and the
 * player copes with refused audio focus and failing streams. Services are built with Robolectric
 * and driven by calling onStartCommand. startedActions drains the intents the app queued so tests
 * can see what the UI asked for. The notification under id 1337 is checked by inflating its
 * RemoteViews.
 */
package elronex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import elronex.view.radio.RadioNotificationService;
import elronex.view.radio.RadioPlayer;

public class PlaybackTest extends AppTestBase {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Looked up on every call rather than kept in a field.
     */
    private RadioPlayer player() {
        return RadioPlayer.getInstance(app);
    }

    /**
     * Identifies a drawable by the resource id Robolectric recorded when loading it, so it works
     * only for drawables loaded from resources.
     */
    private int icon(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Consumes the queue, so a call also throws away everything queued before it; some tests call
     * it only to clear the queue.
     */
    private List<String> startedActions() {
        List<String> actions = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Each call gives a new service that is created but not started; it gets commands only through
     * command() or onStartCommand.
     */
    private RadioNotificationService service() {
        return Robolectric.buildService(RadioNotificationService.class).create().get();
    }

    /**
     * Every command uses flags 0 and startId 1; settle then lets the work it started finish.
     */
    private void command(RadioNotificationService service, String action) throws Exception {
        service.onStartCommand(new Intent(action), 0, 1);
        settle();
    }

    private Notification shown() {
        // Returns null once the notification with id 1337 has been cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
    }

    private View applied(android.widget.RemoteViews views) {
        // Inflating into a throwaway parent gives real views whose texts and images can be read.
        return views.apply(app, new FrameLayout(app));
    }

    @Test
    public void liveButtonAsksTheServiceWhichTogglesThePlayerAndTheIcon() throws Exception {
        launch();
        // Clears the intents from launch so the loop sees only those caused by each click.
        startedActions();
        View live = activity.findViewById(R.id.content_frame);
        RadioNotificationService service = service();
        // The first pass starts playback and the second stops it, with stop_big_btn shown while
        // playing and play_big_btn otherwise.
        for (boolean playing : new boolean[]{true, false}) {
            live.findViewById(R.id.play_btn).performClick();
            // The click does not touch the player itself: it asks for start and then play, and the
            // player changes only when play reaches the service.
            List<String> actions = startedActions();
            assertEquals("radio.action.start", actions.get(0));
            assertEquals("radio.action.play", actions.get(1));
            command(service, "radio.action.play");
            assertEquals(playing, player().isPlaying());
            assertEquals(playing ? R.drawable.stop_big_btn : R.drawable.play_big_btn, icon(live, R.id.play_btn));
        }
    }

    @Test
    public void theLiveScreenLeavesPlaybackAloneAndFollowsItAfterARestart() throws Exception {
        launch();
        // Launching the live screen asks for play once.
        assertTrue(startedActions().contains("radio.action.play"));
        player().play();
        settle();
        activity.selectMenuItem(R.id.nav_top);
        activity.selectMenuItem(R.id.nav_live);
        settle();
        // Going to another screen and back must not ask for play again; since play toggles, a
        // second request would stop the playback started above.
        assertFalse(startedActions().contains("radio.action.play"));
        View live = activity.findViewById(R.id.content_frame);
        assertEquals(R.drawable.stop_big_btn, icon(live, R.id.play_btn));
        controller.pause().stop().start().resume();
        // After a pause, stop, start and resume cycle, the live screen still receives this
        // broadcast and switches its icon to the play image.
        app.sendBroadcast(new Intent("radio.action.change.button.bg"));
        idle();
        assertEquals(R.drawable.play_big_btn, icon(live, R.id.play_btn));
    }

    @Test
    public void thePlayerStopsWithoutAudioFocusAndTriesAFailedStreamAgain() throws Exception {
        // The focus request is refused, yet play() must still start the player.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        player().play();
        settle();
        assertTrue(player().isPlaying());
        player().pause();
        assertFalse(player().isPlaying());

        // This must equal the URL the player streams from, or the exception and media info set
        // below would not apply.
        DataSource stream = DataSource.toDataSource("https://stream.example/live");
        // setDataSource now throws, and play must leave the player stopped rather than crash.
        ShadowMediaPlayer.addException(stream, new IOException("no network"));
        player().play();
        settle();
        assertFalse(player().isPlaying());
        // Clears the exception; MediaInfo gives the stream a 1000 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.addMediaInfo(stream, new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> created = new ArrayList<>();
        // Keeps the shadow of every MediaPlayer created from now on, so the test can raise an
        // error on the one the player uses.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created.add(shadow));
        player().play();
        settle();
        // the stream drops
        created.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertFalse(player().isPlaying());
        // A play after the error must start again, so the player is not left unusable by the
        // dropped stream.
        player().play();
        settle();
        assertTrue(player().isPlaying());
    }

    @Test
    public void footerButtonsToggleThePlayerDirectly() throws Exception {
        launch();
        // For each footer screen the first click stops at once with no settle, while the second
        // needs settle because starting prepares the stream.
        for (int id : new int[]{R.id.nav_top, R.id.nav_stream, R.id.nav_frequency}) {
            player().play();
            settle();
            activity.selectMenuItem(id);
            settle();
            View screen = activity.findViewById(R.id.content_frame);
            assertEquals(View.VISIBLE, screen.findViewById(R.id.footer).getVisibility());
            screen.findViewById(R.id.play_btn).performClick();
            assertFalse(player().isPlaying());
            assertEquals(R.drawable.play_big_btn, icon(screen, R.id.play_btn));
            screen.findViewById(R.id.play_btn).performClick();
            settle();
            assertTrue(player().isPlaying());
            assertEquals(R.drawable.stop_big_btn, icon(screen, R.id.play_btn));
            // Paused so the next pass starts from a stopped player.
            player().pause();
        }
    }

    @Test
    public void volumeBarAndKeysSetTheMusicVolume() throws Exception {
        launch();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        SeekBar bar = activity.findViewById(R.id.content_frame).findViewById(R.id.seek_bar);
        // The bar's range is the music stream's range, and moving it to 3 sets the volume to 3 at
        // once.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        bar.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // One volume-up press raises the volume one step, from 3 to 4; the down key then brings
        // the bar back to 3, so the bar follows key changes.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(3, bar.getProgress());
    }

    @Test
    public void leavingTheAppShowsTheNotificationWhichTheServiceUpdatesAndRemoves() throws Exception {
        launch();
        startedActions();
        // Pausing the activity, as when leaving the app, must ask for the service's start action.
        controller.pause();
        assertTrue(startedActions().contains("radio.action.start"));
        RadioNotificationService service = service();
        // The foreground notification uses id 2, not the 1337 that shown() reads.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        // Cleared so the image request checked below can only come from this start.
        server.requests.clear();
        command(service, "radio.action.start");
        // The small view shows "Artist - Song" on one line; the big view splits it into "Artist"
        // and "Song", and the image is requested by the song part.
        View small = applied(shown().contentView);
        assertEquals("Artist - Song", ((TextView) small.findViewById(R.id.title_txt)).getText().toString());
        View big = applied(shown().bigContentView);
        assertEquals("Artist", ((TextView) big.findViewById(R.id.tv_notification_radio_title)).getText().toString());
        assertEquals("Song", ((TextView) big.findViewById(R.id.tv_notification_artist_song_title)).getText().toString());
        waitFor(() -> server.requests.contains("/img/Song"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must not have importance NONE, or the notification would be hidden.
        assertTrue(manager.getNotificationChannel(shown().getChannelId()).getImportance() > NotificationManager.IMPORTANCE_NONE);

        // A song_info command replaces the title with its songname extra, here "New - Title".
        service.onStartCommand(new Intent("radio.action.song_info").putExtra("songname", "New - Title")
                .putExtra("artisturl", server.url() + "/img/Title"), 0, 2);
        settle();
        assertEquals("New - Title", ((TextView) applied(shown().contentView).findViewById(R.id.title_txt)).getText().toString());

        // a stop before the start's answers arrive
        service.onStartCommand(new Intent("radio.action.start"), 0, 3);
        command(service, "radio.action.stop");
        assertNull(shown());
        // The "finish" action makes the service stop itself.
        command(service, "finish");
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void notificationButtonsToggleAndCloseTheApp() throws Exception {
        launch();
        RadioNotificationService service = service();
        command(service, "radio.action.start");
        // Each Play_Pause broadcast toggles the player, with stop_btn shown while playing; a fresh
        // start command must rebuild the notification with the same icon.
        for (boolean playing : new boolean[]{true, false}) {
            app.sendBroadcast(new Intent("Player_Controller_Play_Pause"));
            settle();
            assertEquals(playing, player().isPlaying());
            assertEquals(playing ? R.drawable.stop_btn : R.drawable.play_btn,
                    icon(applied(shown().contentView), R.id.iv_notification_controller_pause_play));
            command(service, "radio.action.start");
            assertEquals(playing ? R.drawable.stop_btn : R.drawable.play_btn,
                    icon(applied(shown().contentView), R.id.iv_notification_controller_pause_play));
        }
        // A third toggle resumes playback, so Kill_App is tested on a playing player: it must stop
        // it, cancel the notification, finish the activity and stop the service.
        app.sendBroadcast(new Intent("Player_Controller_Play_Pause"));
        settle();
        app.sendBroadcast(new Intent("Kill_App"));
        settle();
        assertFalse(player().isPlaying());
        assertNull(shown());
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void ringingPausesAndIdleResumesButOffHookOnlyPauses() throws Exception {
        // No activity is launched here; the service's play command alone starts the player.
        RadioNotificationService service = service();
        command(service, "radio.action.play");
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing pauses at once, with no settle, and returning to idle resumes playback.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(player().isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        settle();
        assertTrue(player().isPlaying());
        // After an answered call, going back to idle must leave playback paused.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        settle();
        assertFalse(player().isPlaying());
    }
}
