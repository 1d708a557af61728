/*
 * Runs at most one CountDownTimer at a time. Each start cancels the current timer and begins again
 * from the stored minutes, and onDestroy cancels it. Every tick and the finish are sent as
 * COUNTDOWN_BR broadcasts, with the milliseconds left under "countdown".
 */
package elronex.view.receivers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

import elronex.view.radio.RadioPlayer;
import elronex.view.tools.PreferenceUtils;

/**
 * The sleep countdown: counts down the "progress" minutes stored in "shared_pref", broadcasting
 * the time left every second; at the end it stops playback and broadcasts "countdown_finish".
 * Stopping the service ends the countdown.
 */
public class BroadcastService extends Service {

    public static final String COUNTDOWN_BR = "com.oe.slowturk.countdown_br";

    private CountDownTimer timer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (timer != null) {
            timer.cancel();
        }
        // If no "progress" value has been stored yet, the countdown falls back to 10 minutes.
        int minutes = PreferenceUtils.getInt(getSharedPreferences("shared_pref", Context.MODE_PRIVATE), "progress", 10);
        // Multiplying by the long 60000L keeps the product in long: 10 minutes gives 600000 ms. A
        // tick fires about every 1000 ms.
        timer = new CountDownTimer(minutes * 60000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sendBroadcast(new Intent(COUNTDOWN_BR).putExtra("countdown", millisUntilFinished));
            }

            @Override
            public void onFinish() {
                RadioPlayer.getInstance(getApplicationContext()).pause();
                // The last broadcast carries 0 and a finish flag, so receivers can tell the end
                // from an ordinary tick.
                sendBroadcast(new Intent(COUNTDOWN_BR).putExtra("countdown", 0L).putExtra("countdown_finish", true));
                // stopSelf leads to onDestroy, and cancelling a timer that has already finished
                // does nothing.
                stopSelf();
            }
        };
        timer.start();
        // START_NOT_STICKY: if the system kills the service, it is not restarted until someone
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and is only started and stopped.
        return null;
    }
}
