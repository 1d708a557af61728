/*
 * Tests the sleep timer. The live screen's sleep button opens a popup in the drawer, whose seek
 * bar picks the minutes. Applying stores sleep_mode and progress in the shared_pref preferences
 * and asks to start BroadcastService, which applyMinutes then builds and starts by hand. The
 * countdown runs as the main looper is advanced. When it ends, playback stops and the popup,
 * preferences, sleep button tint and play icon reset, while switching off early stops the service.
 */
package elronex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import elronex.view.radio.RadioPlayer;
import elronex.view.receivers.BroadcastService;

public class SleepTest extends AppTestBase {

    /**
     * The same preferences file the app writes its sleep settings to.
     */
    private SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("shared_pref", Context.MODE_PRIVATE);
    }

    /**
     * Compares against a filter built the same way, so it passes only if the button is tinted with
     * that color in SRC_ATOP mode.
     */
    private void assertTint(int color) {
        ImageView sleep = activity.findViewById(R.id.content_frame).findViewById(R.id.sleep_btn);
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(activity, color), PorterDuff.Mode.SRC_ATOP),
                sleep.getColorFilter());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Scoped to the popup because the live screen's volume bar uses the same seek_bar id.
     */
    private SeekBar bar() {
        return activity.findViewById(R.id.sleep_popup).findViewById(R.id.seek_bar);
    }

    /**
     * Opens the popup from the live screen's sleep button, sets the minutes, applies and starts
     * the countdown service that MainActivity asked for.
     */
    private ServiceController<BroadcastService> applyMinutes(int minutes) throws Exception {
        launch();
        // Playback is started first so the end of the countdown has something to stop.
        RadioPlayer.getInstance(activity).play();
        settle();
        activity.findViewById(R.id.content_frame).findViewById(R.id.sleep_btn).performClick();
        // Lets the drawer finish opening before it is checked.
        frames();
        View root = activity.getWindow().getDecorView();
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        bar().setProgress(minutes);
        // For 5 minutes the thumb label reads "5 dk".
        assertEquals(minutes + " dk", text(R.id.thumb_txt));
        // a tap where the apply button shows reaches it above the open drawer
        View apply = activity.findViewById(R.id.apply_btn);
        // The 5-pixel offsets keep the point inside the button, and dispatching through the decor
        // view hit-tests it like a real tap, which performClick would bypass.
        int[] at = new int[2];
        apply.getLocationInWindow(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 5, at[1] + 5, 0));
        }
        idle();
        // Skips any other started services until BroadcastService's intent; the queue returns null
        // when empty, so this throws NullPointerException if it was never started.
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!BroadcastService.class.getName().equals(started.getComponent().getClassName()));
        // The app only queued a start request, so the countdown runs only once the test builds,
        // creates and starts the service with the same intent.
        return Robolectric.buildService(BroadcastService.class, started).create().startCommand(0, 1);
    }

    private void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void countdownShowsTheTimeLeftThenStopsPlaybackAndResets() throws Exception {
        applyMinutes(5);
        assertTrue(preferences().getBoolean("sleep_mode", false));
        assertEquals(5, preferences().getInt("progress", 0));
        assertEquals(View.GONE, activity.findViewById(R.id.apply_btn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.done_btn).getVisibility());
        assertTrue(((SwitchCompat) activity.findViewById(R.id.switch_btn)).isChecked());
        assertTint(R.color.shiraz);

        // After 61 seconds of a 5-minute countdown, 300 − 61 = 239 seconds remain, which the text
        // shows as 3 minutes 59 seconds.
        advance(Duration.ofSeconds(61));
        String left = activity.getString(R.string.remaining_time, 3, 59);
        assertEquals(left, text(R.id.remaining_time_txt));

        // Moving the bar to 20 without applying and reopening through the drawer shows 5 again:
        // the running timer's value wins over unapplied edits, and the remaining time is
        // unchanged.
        activity.findViewById(R.id.sleep_popup).performClick();
        bar().setProgress(20);
        activity.selectMenuItem(R.id.nav_sleep_mode);
        assertEquals(5, bar().getProgress());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.done_btn).getVisibility());
        assertEquals(left, text(R.id.remaining_time_txt));

        // 61 seconds plus 4 minutes passes the 5-minute mark, so the countdown has ended and
        // everything must be back to its idle state, with the bar at 10.
        advance(Duration.ofMinutes(4));
        assertFalse(RadioPlayer.getInstance(activity).isPlaying());
        assertFalse(preferences().getBoolean("sleep_mode", true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.apply_btn).getVisibility());
        assertEquals(10, bar().getProgress());
        assertEquals("", text(R.id.remaining_time_txt));
        assertTint(R.color.white);
        ImageView play = activity.findViewById(R.id.content_frame).findViewById(R.id.play_btn);
        assertEquals(R.drawable.play_big_btn, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void switchingOffEndsTheCountdownSoItStopsNothingLater() throws Exception {
        ServiceController<BroadcastService> countdown = applyMinutes(1);
        ((SwitchCompat) activity.findViewById(R.id.switch_btn)).setChecked(false);
        assertFalse(preferences().getBoolean("sleep_mode", true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.apply_btn).getVisibility());
        assertTint(R.color.white);
        // Switching off must ask to stop BroadcastService.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(BroadcastService.class.getName(), stopped.getComponent().getClassName());
        // The recorded stop request alone does not destroy the service built here, so the test
        // does it; two minutes later, past the original 1-minute end, playback must still be
        // running.
        countdown.destroy();
        advance(Duration.ofMinutes(2));
        assertTrue(RadioPlayer.getInstance(activity).isPlaying());
    }
}
