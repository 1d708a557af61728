/*
 * Service that controls the shared RadioPlayer and shows a custom media notification with id 1337.
 * Commands arrive as intent actions in onStartCommand, as broadcasts from the notification's
 * buttons to controlReceiver, and as phone state changes that pause and resume around calls.
 * showNotification stores the builder and the small and big RemoteViews in static fields, then
 * fetches now-playing info and fills them when it arrives. clearNotification cancels the
 * notification and nulls the views. The asynchronous callbacks check smallNotificationViews, so a
 * stop in between keeps them from reposting.
 */
package elronex.view.radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.squareup.picasso.Picasso;

import elronex.view.R;
import elronex.view.activities.MainActivity;
import elronex.view.api.ApiFactory;
import elronex.view.api.ApiListener;
import elronex.view.app.ImageCacheApp;
import elronex.view.app.ElroNexApp;
import elronex.view.app.event.BroadcastMessage;
import elronex.view.fragment.LiveFragment;
import elronex.view.model.NowPlaying;
import elronex.view.tools.CircleTransformation;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RadioNotificationService extends Service {
    /**
     * Last artist and song name from the program info, written in the showNotification callback
     * and shown in both notification layouts.
     */
    public static String artistName, artistSongTitle;
    /**
     * Set lazily by startPlayback. Until then, pausePlayback leaves audio alone, and the isPlaying
     * checks in this class treat the player as not playing.
     */
    private static RadioPlayer player;
    /**
     * Shared by showNotification, its asynchronous callbacks, updateNotification and
     * updateSongInfo; each showNotification call replaces it. clearNotification does not reset it,
     * so updateNotification still works after a clear.
     */
    public static NotificationCompat.Builder notificationBuilder;
    /**
     * showNotification creates both layouts and clearNotification nulls them; a null
     * smallNotificationViews means no notification should be shown.
     */
    public static RemoteViews bigNotificationViews;
    public static RemoteViews smallNotificationViews;
    private RemoteViews notificationView;
    private TelephonyManager telephonyManager;
    private Notification notification;
    private NotificationManager notificationManager;
    /**
     * Set only when a call rings while the player is playing, so the end of a call resumes
     * playback only if that call interrupted it.
     */
    private boolean wasPlayingBeforeCall = false;
    private static boolean notificationEnabled;

    /**
     * LiveFragment's play button records here whether the notification is wanted.
     */
    public static void setNotificationEnabled(boolean enabled) {
        notificationEnabled = enabled;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started, not bound; binding yields no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // On O and later the channels are created here, and createNotificationChannel also puts
        // the service in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        // The phone listener and this receiver are both unregistered in onDestroy. The two actions
        // are the broadcasts sent by the notification's close and play/pause buttons.
        registerPhoneListener();
        IntentFilter controls = new IntentFilter("Player_Controller_Play_Pause");
        controls.addAction("Kill_App");
        registerReceiver(controlReceiver, controls);
    }

    /**
     * The notification's buttons: play/pause toggles playback and the button's icon; Kill_App
     * stops playback, removes the notification, closes the app's screen and stops the service.
     */
    private final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("Kill_App".equals(intent.getAction())) {
                pausePlayback();
                clearNotification();
                if (MainActivity.instance != null) {
                    MainActivity.instance.finish();
                }
                shutdown();
            } else {
                // The state is read before the toggle and passed on as isPaused. If the stream was
                // playing, the play case pauses it and the rebuilt notification shows the play
                // icon; if not, playback starts and the stop icon shows. onStartCommand is called
                // directly, so this runs synchronously without startService.
                boolean wasPlaying = player != null && player.isPlaying();
                onStartCommand(new Intent("radio.action.play"), 0, 0);
                showNotification(wasPlaying);
            }
        }
    };

    private void createNotificationChannel() {
        NotificationChannel notificationChannel = new NotificationChannel("com.example.simpleapp", "My Background Service",
                NotificationManager.IMPORTANCE_NONE);

        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        assert notificationManager != null;
        notificationManager.createNotificationChannel(notificationChannel);
        // The playback notification's own channel; the one above shows nothing.
        notificationManager.createNotificationChannel(new NotificationChannel("radio_playback",
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com.example.simpleapp");

        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle("App is running in background")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();

        // Id 2 differs from the playback notification's 1337, so cancelling that one in
        // clearNotification leaves this foreground notification in place; shutdown removes it.
        startForeground(2, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action is ignored. START_NOT_STICKY means the system
        // does not recreate the service after killing it.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                // The flag is true while paused, so the controller offers play; while playing it
                // offers stop.
                case "radio.action.start":
                    if (RadioPlayer.getInstance(ElroNexApp.getInstance()).isPlaying()) {
                        showNotification(false);
                    } else {
                        showNotification(true);
                    }
                    break;
                case "radio.action.stop":
                    // Stopping pauses audio, removes the notification and broadcasts status 0 on
                    // radio.action.change.button.bg.
                    pausePlayback();
                    clearNotification();
                    sendPlaybackStatus(0);
                    break;
                case "radio.action.play":
                    Intent statusIntent = new Intent("radio.action.change.button.bg");

                    // Toggles by the player's current state and broadcasts 1 for started or 0 for
                    // paused. The 1 is sent on request, before the stream has finished preparing.
                    if (player != null && player.isPlaying()) {
                        pausePlayback();
                        statusIntent.putExtra("radio_status", 0);
                    } else {
                        startPlayback();
                        statusIntent.putExtra("radio_status", 1);
                    }

                    sendBroadcast(statusIntent);
                    break;
                // Same string as Constants.FINISH_ACTION.
                case "finish":
                    shutdown();
                    break;
                case "radio.action.song_info":
                    // Updates the title and artist image of a notification that is already shown;
                    // see updateSongInfo.
                    updateSongInfo(intent.getStringExtra("songname"),
                            intent.getStringExtra("artisturl"));
                    break;
            }
        }

        return START_NOT_STICKY;
    }

    private void sendPlaybackStatus(int status) {
        final Intent statusIntent = new Intent("radio.action.change.button.bg");
        statusIntent.putExtra("radio_status", status);
        sendBroadcast(statusIntent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only the notification is removed when the task is swiped away; playback is not paused
        // here.
        clearNotification();
    }

    private void clearNotification() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1337);

        notificationView = null;
        bigNotificationViews = null;
        smallNotificationViews = null;
    }

    /**
     * Static, so the phone listener and other classes can call it without the service instance.
     * LiveFragment's button switches to the stop icon at once, while the stream is still
     * preparing.
     */
    public static void startPlayback() {
        if (player == null) {
            player = RadioPlayer.getInstance(ElroNexApp.getInstance());
        }

        player.play();

        if (LiveFragment.playButton != null) {
            LiveFragment.playButton.setImageResource(R.drawable.stop_big_btn);
        }
    }

    /**
     * A null player means playback was never started through startPlayback; then only the button
     * icon is reset.
     */
    public static void pausePlayback() {
        if (player != null) {
            player.pause();
        }

        if (LiveFragment.playButton != null) {
            LiveFragment.playButton.setImageResource(R.drawable.play_big_btn);
        }
    }

    public void updateSongInfo(String songName, String artistUrl) {
        // Does nothing until showNotification has created the small layout. Because
        // showNotification sets notificationBuilder first, the builder is non-null here. The new
        // title is posted at once, and Picasso reposts notification 1337 with the round image when
        // it loads.
        notificationView = smallNotificationViews;
        if (notificationView != null) {
            notificationView.setTextViewText(R.id.title_txt, songName);
            notification = notificationBuilder.build();
            notificationManager = ElroNexApp.getInstance().getNotificationManager();
            Picasso.with(getBaseContext()).load(artistUrl)
                    .transform(new CircleTransformation())
                    .into(notificationView, R.id.icon_img, 1337, notification);

            notificationManager.notify(1337, notificationBuilder.build());
        }
    }

    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Example: while playing, the phone rings, so the flag is set and playback pauses.
            // Answering reaches OFFHOOK, whose pause does nothing more. Hanging up reaches IDLE,
            // which clears the flag and resumes. An outgoing call goes straight to OFFHOOK without
            // setting the flag, so playback stays paused afterwards.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (player != null && player.isPlaying()) {
                    wasPlayingBeforeCall = true;
                }
                pausePlayback();
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (wasPlayingBeforeCall) {
                    wasPlayingBeforeCall = false;
                    startPlayback();
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                pausePlayback();
            }

            super.onCallStateChanged(state, incomingNumber);
        }
    };

    private void registerPhoneListener() {
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void unregisterPhoneListener() {
        // LISTEN_NONE stops the call-state callbacks; an exception is only logged, so onDestroy
        // still completes.
        try {
            if (telephonyManager != null) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(controlReceiver);
        unregisterPhoneListener();
    }

    public void shutdown() {
        // Removes the foreground notification and stops the service, which leads to onDestroy;
        // notification 1337 is left to clearNotification.
        stopForeground(true);
        stopSelf();
    }

    /**
     * isPaused is optional; with no argument it counts as false, so the controller shows the stop
     * icon. The builder and both layouts are created at once, but nothing is posted until the
     * program info request succeeds. On failure the error is only logged and no new notification
     * appears.
     */
    public static void showNotification(boolean... isPaused) {
        notificationBuilder = new NotificationCompat.Builder(ElroNexApp.getInstance(), "radio_playback");

        Intent resultIntent = new Intent(ElroNexApp.getInstance(), RadioNotificationService.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                ElroNexApp.getInstance(),
                0,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        notificationBuilder.setContentIntent(pendingIntent);

        Intent openAppIntent = new Intent(ElroNexApp.getInstance(), MainActivity.class);
        openAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Intent cancelIntent = new Intent("Kill_App");
        Intent playIntent = new Intent("Player_Controller_Play_Pause");

        PendingIntent openAppPendingIntent = PendingIntent.getActivity(
                ElroNexApp.getInstance(),
                0,
                openAppIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
        );

        // Close and play/pause are broadcasts matched by controlReceiver's filter. Both use
        // request code 0 but differ in action, so they remain distinct pending intents.
        PendingIntent pCancelIntent = PendingIntent.getBroadcast(
                ElroNexApp.getInstance(),
                0,
                cancelIntent,
                0
        );

        PendingIntent pPlayIntent = PendingIntent.getBroadcast(
                ElroNexApp.getInstance(),
                0,
                playIntent,
                0
        );

        notificationBuilder.setSmallIcon(R.drawable.logo);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setOngoing(true);
        // Set last, so tapping the notification opens MainActivity, reusing an existing instance
        // through CLEAR_TOP and SINGLE_TOP.
        notificationBuilder.setContentIntent(openAppPendingIntent);
        // This Notification is built before any custom views are on the builder. Its layouts are
        // assigned directly below, and this is the object posted once the info arrives.
        Notification notification = notificationBuilder.build();

        smallNotificationViews = new RemoteViews(ElroNexApp.getInstance().getPackageName(), R.layout.view_small_notification);
        notification.contentView = smallNotificationViews;

        // The big layout exists only on Jelly Bean and later, and every use of
        // bigNotificationViews repeats this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            bigNotificationViews = new RemoteViews(ElroNexApp.getInstance().getPackageName(), R.layout.view_big_notification);
            notification.bigContentView = bigNotificationViews;
        }

        ApiListener service = ApiFactory.createLoggingAdapter().create(ApiListener.class);
        service.getProgramInfo(new Callback<NowPlaying>() {
            @Override
            public void success(NowPlaying nowPlaying, Response response) {
                onProgramInfoLoaded(nowPlaying, response);
            }

            public void onProgramInfoLoaded(NowPlaying nowPlaying, Response response) {
                if (nowPlaying != null) {
                    // The bus post happens even if the notification was cleared in the meantime,
                    // so subscribers still get the fresh info.
                    ImageCacheApp.getBus().post(new BroadcastMessage(nowPlaying));

                    // A stop or task removal since the request nulled the views: nothing to show.
                    if (nowPlaying != null && smallNotificationViews != null) {
                        artistName = nowPlaying.getArtistName();
                        artistSongTitle = nowPlaying.getSongName();

                        String imageEncode = Uri.encode(nowPlaying.getSongImage(), "@#&=*+-_.,:!?()/~'%");

                        // The image loads asynchronously. When it arrives, both layouts get the
                        // poster and updateNotification reposts from the builder.
                        Glide.with(ElroNexApp.getInstance()).load(imageEncode)
                                .asBitmap().into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap imageBitmap, GlideAnimation<? super Bitmap> animation) {
                                // A null bitmap, or views nulled by a stop since, leave things
                                // as they are.
                                if (imageBitmap != null && smallNotificationViews != null) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        bigNotificationViews.setImageViewBitmap(R.id.iv_notification_poster,
                                                imageBitmap);

                                        notificationBuilder.setCustomBigContentView(bigNotificationViews);
                                    }

                                    smallNotificationViews.setImageViewBitmap(R.id.iv_notification_poster, imageBitmap);
                                    notificationBuilder.setCustomContentView(smallNotificationViews);

                                    updateNotification();
                                }
                            }
                        });

                        // Example: showNotification(true) shows play_btn, the paused look;
                        // showNotification() or showNotification(false) shows stop_btn.
                        boolean pause = false;

                        if (isPaused.length > 0) {
                            pause = isPaused[0];
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            if (pause) {
                                bigNotificationViews.setImageViewResource(R.id.iv_notification_controller_pause_play, R.drawable.play_btn);
                            } else {
                                bigNotificationViews.setImageViewResource(R.id.iv_notification_controller_pause_play, R.drawable.stop_btn);
                            }

                            bigNotificationViews.setTextViewText(R.id.tv_notification_radio_title, artistName);
                            bigNotificationViews.setTextViewText(R.id.tv_notification_artist_song_title, artistSongTitle);
                            bigNotificationViews.setOnClickPendingIntent(R.id.iv_notification_cancel, pCancelIntent);
                            bigNotificationViews.setOnClickPendingIntent(R.id.iv_notification_controller_pause_play, pPlayIntent);
                            notificationBuilder.setCustomBigContentView(bigNotificationViews);
                        }

                        if (pause) {
                            smallNotificationViews.setImageViewResource(R.id.iv_notification_controller_pause_play, R.drawable.play_btn);
                        } else {
                            smallNotificationViews.setImageViewResource(R.id.iv_notification_controller_pause_play, R.drawable.stop_btn);
                        }

                        smallNotificationViews.setTextViewText(R.id.tv_notification_radio_title, artistName);
                        smallNotificationViews.setTextViewText(R.id.title_txt, artistName + " - " + artistSongTitle);
                        smallNotificationViews.setOnClickPendingIntent(R.id.iv_notification_cancel, pCancelIntent);
                        smallNotificationViews.setOnClickPendingIntent(R.id.iv_notification_controller_pause_play, pPlayIntent);
                        notificationBuilder.setCustomContentView(smallNotificationViews);

                        ((NotificationManager) ElroNexApp
                                .getInstance()
                                .getSystemService(Context.NOTIFICATION_SERVICE))
                                .notify(1337, notification);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed request leaves any notification posted earlier as it was.
                error.printStackTrace();
            }
        });
    }

    /**
     * Needs showNotification to have run at least once, since notificationBuilder starts out null.
     */
    public static void updateNotification() {
        ElroNexApp.getInstance().getNotificationManager().notify(1337, notificationBuilder.build());
    }
}
