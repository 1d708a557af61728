/*
 * Plays the station's single live stream through one shared MediaPlayer. play builds a player,
 * prepares it asynchronously and starts it once prepared. Before starting, it takes audio focus
 * and, on a fresh grant, asks other music apps to pause and listens for their commands. pause
 * stops, releases and drops the player and gives focus back. Audio focus changes call play and
 * pause in turn. mediaPlayer is null whenever no stream is set up, and together with playing it
 * decides what play and pause do.
 */
package elronex.view.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;

import elronex.view.model.NowPlaying;

/**
 * Single shared stream player. playing becomes true only once the stream is prepared and started,
 * and is cleared on pause or a stream error.
 */
public class RadioPlayer {

    /**
     * Created by the first getInstance call; the context given then is kept, and later contexts
     * are ignored.
     */
    private static RadioPlayer instance;
    private MediaPlayer mediaPlayer;
    /**
     * Set when a focus request is granted and cleared only when abandoning focus is granted.
     */
    private boolean audioFocusGained = false;
    private boolean playing = false;
    /**
     * Set once the music receiver is registered and never reset, so registration happens at most
     * once.
     */
    private boolean receiverRegistered = false;
    private Context context;
    /**
     * Latest now-playing info; setNowPlaying writes it, and TopFragment reads it when it shows its
     * footer.
     */
    private NowPlaying nowPlaying;

    private BroadcastReceiver receiver;

    // Music declaration
    private static String musicCommandAction = "com.sec.android.app.music.musicservicecommand";
    /**
     * These static action names are switched to the com.android.music names before Jelly Bean,
     * when the constructor runs.
     */
    private static String musicPauseAction = "com.sec.android.app.music.musicservicecommand.pause";
    private static String musicPlayAction = "com.sec.android.app.music.musicservicecommand.play";

    private RadioPlayer(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            musicCommandAction = "com.android.music.musicservicecommand";
            musicPauseAction = "com.android.music.musicservicecommand.pause";
            musicPlayAction = "com.android.music.musicservicecommand.play";
        }

        this.context = context;
    }

    /**
     * Never returns null.
     */
    public static RadioPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new RadioPlayer(context);
        }

        return instance;
    }

    public void play() {
        // Both checks keep a second call from building another player: while preparing,
        // mediaPlayer is set but playing is still false, so play() does nothing.
        if (!playing && mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();

            try {
                mediaPlayer.setDataSource(context, Uri.parse("https://stream.example/live"));
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Focus is requested only when not already held, and other players are
                        // paused and the receiver registered only on a new grant. If focus is
                        // refused, the stream starts anyway.
                        if (!audioFocusGained && requestAudioFocus()) {
                            pauseOtherPlayers();
                            registerReceiver();
                        }

                        mediaPlayer.start();
                        playing = true;
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // A stream that fails to prepare or drops, e.g. with no network, is
                        // released and cleared, so the next play() tries it again.
                        mp.release();
                        mediaPlayer = null;
                        playing = false;
                        return true;
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                // Released and cleared, so the next play() tries the stream again.
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Example: play() followed by pause() before onPrepared finds playing false and does nothing,
     * so the stream still starts once it is prepared.
     */
    public void pause() {
        // Acts once playback started, with or without audio focus. The released player is nulled
        // so the next play() builds a new one.
        if (playing) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            playing = false;
            abandonAudioFocus();
        }
    }

    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // GAIN after a loss restarts the stream with a new player. LOSS_TRANSIENT_CAN_DUCK and
            // other values match no case and leave playback as it is.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    play();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    pause();
                    break;
            }
        }
    };

    /**
     * Returns true at once if focus is already held; otherwise the result of the request decides.
     */
    private boolean requestAudioFocus() {
        if (!audioFocusGained) {
            int rc = ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(
                    focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
            );

            if (rc == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocusGained = true;
            }
        }

        return audioFocusGained;
    }

    private void abandonAudioFocus() {
        // The flag is cleared only if the system grants abandoning focus.
        int rc = ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusListener);
        if (rc == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocusGained = false;
        }
    }

    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String command = intent.getStringExtra("command");

                if (musicPauseAction.equals(action) || musicCommandAction.equals(action) && "pause".equals(command)) {
                    play();
                }
                if (musicPlayAction.equals(action) || musicCommandAction.equals(action) && "play".equals(command)) {
                    pause();
                }
            }
        };

        try {
            // Registered on the context the singleton keeps, under the three action names chosen
            // in the constructor.
            if (!receiverRegistered) {
                IntentFilter filter = new IntentFilter();

                filter.addAction(musicCommandAction);
                filter.addAction(musicPauseAction);
                filter.addAction(musicPlayAction);

                context.registerReceiver(receiver, filter);
                receiverRegistered = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pauseOtherPlayers() {
        // Runs only when other music is active; the broadcast carries command=pause on the general
        // command action.
        if (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isMusicActive()) {
            Intent pauseIntent = new Intent(musicCommandAction);
            pauseIntent.putExtra("command", "pause");
            context.sendBroadcast(pauseIntent);
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public NowPlaying getNowPlaying() {
        return nowPlaying;
    }

    public void setNowPlaying(NowPlaying nowPlaying) {
        this.nowPlaying = nowPlaying;
    }
}
