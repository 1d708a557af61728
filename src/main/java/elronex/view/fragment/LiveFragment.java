/*
 * Drives the live radio screen: an ad banner, a play/stop button, a volume slider on the music
 * stream, a sleep shortcut and a share popup. Play actions go out as intents to
 * RadioNotificationService, carrying the current song text and image URL. The service's
 * button-state broadcasts come back through radioReceiver, which is registered in onStart and
 * unregistered in onStop. Program info is fetched once in onActivityCreated, after setupViews has
 * bound the views. It is posted on the event bus, shown, and handed to the shared RadioPlayer.
 * Later pushes arrive through updateProgramInfo. The play button is held in a static field so the
 * receiver and both toggles reach it; onDestroy clears it.
 */
package elronex.view.fragment;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import elronex.view.R;
import elronex.view.activities.MainActivity;
import elronex.view.api.ApiFactory;
import elronex.view.api.ApiListener;
import elronex.view.app.ImageCacheApp;
import elronex.view.app.ElroNexApp;
import elronex.view.app.event.BroadcastMessage;
import elronex.view.app.event.TitleEvent;
import elronex.view.constants.NetworkUtil;
import elronex.view.model.NowPlaying;
import elronex.view.radio.RadioNotificationService;
import elronex.view.radio.RadioPlayer;
import elronex.view.tools.PreferenceUtils;
import elronex.view.tools.RoundRectCornerImageView;
import elronex.view.tools.RoundedCornersTransformation;
import elronex.view.views.GothamTextView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LiveFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Static, so it holds the button from whichever instance last ran setupViews; it is null after
     * onDestroy until the next setupViews.
     */
    public static ImageButton playButton;

    private ImageView albumImage;
    private ImageView albumImageLandscape;
    private ImageView artistImage;
    private RoundRectCornerImageView songImage;
    private Calendar calendar;
    private GothamTextView songNameText;
    private RelativeLayout programNameLayout;
    private TextView programNameText;
    private int orientation;
    private AudioManager audioManager;
    private SeekBar volumeSeekBar;
    private boolean autoPlay;
    private ImageView sleepButton;
    /**
     * Null until applyProgramInfo first runs, so sendRadioAction sends a null image URL before
     * program info is loaded.
     */
    private String songImageUrl;
    /**
     * Holds "artist - song" once program info is applied; it starts as an empty string so share
     * texts and service extras never contain "null".
     */
    private String songInfo = "";

    protected View sharePopup;

    private Button facebookButton;
    private Button twitterButton;
    private Button whatsappButton;
    private Button closeButton;

    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * A missing "radio_status" extra reads as 0 and shows the play icon; any nonzero status shows
     * the stop icon.
     */
    protected BroadcastReceiver radioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra("radio_status", 0);
            playButton.setImageResource(status == 0 ? R.drawable.play_big_btn : R.drawable.stop_big_btn);
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_live;
    }

    /**
     * The argument bundle stays empty; autoPlay lives only in the field, and setupVolume is its
     * only reader.
     */
    public LiveFragment newInstance(boolean autoPlay) {
        Bundle args = new Bundle();
        LiveFragment fragment = new LiveFragment();
        fragment.autoPlay = autoPlay;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the shared reference, so the destroyed view and its activity can be freed.
        playButton = null;
    }

    /**
     * Caches the orientation for setupViews to choose a field; onConfigurationChanged calls it
     * again.
     */
    private void initState() {
        orientation = getResources().getConfiguration().orientation;
        calendar = Calendar.getInstance();
    }

    @Override
    protected void setupViews(View rootView) {
        // The banner is shown only once an ad loads and is removed from layout when loading fails;
        // a layout without an adView skips ads entirely.
        final AdView adView = rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        if (adView != null) {
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int error) {
                    adView.setVisibility(View.GONE);
                }
            });
        }

        playButton = rootView.findViewById(R.id.play_btn);
        playButton.setOnClickListener(this);
        // The icon mirrors the player's real state, because the view can be rebuilt while the
        // stream is already playing.
        if (RadioPlayer.getInstance(context) != null && RadioPlayer.getInstance(context).isPlaying())
            playButton.setImageResource(R.drawable.stop_big_btn);

        songNameText = rootView.findViewById(R.id.song_name_txt);

        programNameLayout = rootView.findViewById(R.id.program_name_layout);
        programNameText = rootView.findViewById(R.id.program_name_txt);

        // Stores the same view in the portrait or the landscape field, depending on the
        // orientation cached by initState.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            albumImage = rootView.findViewById(R.id.album_img);
        }else {
            albumImageLandscape = rootView.findViewById(R.id.album_img);
        }


        artistImage = rootView.findViewById(R.id.artist_img);
        songImage = rootView.findViewById(R.id.song_img);

        // Reassigned in both orientations, so the program image in loadProgramInfo always goes to
        // this view.
        albumImage = rootView.findViewById(R.id.album_img);

        sleepButton = rootView.findViewById(R.id.sleep_btn);
        // Must run after sleepButton is found, because the tint method dereferences it.
        updateSleepButtonTint();

        volumeSeekBar = rootView.findViewById(R.id.seek_bar);

        sharePopup = rootView.findViewById(R.id.footer);
        facebookButton = rootView.findViewById(R.id.btn_facebook);
        twitterButton = rootView.findViewById(R.id.btn_twitter);
        whatsappButton = rootView.findViewById(R.id.btn_whatsapp);
        closeButton = rootView.findViewById(R.id.btn_close);
        // Also hides the popup, so the footer always starts closed.
        setupShareButtons();

        rootView.findViewById(R.id.share_btn).setOnClickListener(this);
        rootView.findViewById(R.id.sleep_btn).setOnClickListener(this);

        // Runs last because it may call toggleRadio, which needs playButton and the rest of the
        // views already bound.
        setupVolume();
    }

    public void updateSleepButtonTint() {
        // The preference defaults to false when unset, so the button stays white until sleep mode
        // is turned on.
        if (PreferenceUtils.getBoolean(preferences, "sleep_mode", false)) {
            sleepButton.setColorFilter(ContextCompat.getColor(context, R.color.shiraz));
        } else {
            sleepButton.setColorFilter(ContextCompat.getColor(context, R.color.white));
        }
    }

    /**
     * A missing player instance counts as not playing, so the play icon is shown.
     */
    public void updatePlayButton(){
        if (RadioPlayer.getInstance(context) != null && RadioPlayer.getInstance(context).isPlaying())
            playButton.setImageResource(R.drawable.stop_big_btn);
        else playButton.setImageResource(R.drawable.play_big_btn);
    }

    /**
     * Flips the icon at once from the player's current state, without waiting for the service. For
     * example, while playing it shows play and enables the notification flag. Both the start and
     * the play action are sent on every call; the service alone decides what they do.
     */
    public void toggleRadio() {
        if (RadioPlayer.getInstance(context) != null && RadioPlayer.getInstance(context).isPlaying()) {
            playButton.setImageResource(R.drawable.play_big_btn);
            RadioNotificationService.setNotificationEnabled(true);
        } else {
            playButton.setImageResource(R.drawable.stop_big_btn);
            RadioNotificationService.setNotificationEnabled(false);
        }
        sendRadioAction("radio.action.start");
        sendRadioAction("radio.action.play");
    }

    private void setupVolume() {
        try {
            // Any failure in this block, such as a null AudioManager, is printed and swallowed;
            // that also skips the autoplay at the end.
            audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
            // The slider's range is 0 to the music stream's maximum, so each slider step is one
            // system volume step.
            volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Flag 0 changes the volume without showing the system volume UI.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            if (autoPlay) toggleRadio();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here, not in onCreate, because the response handler writes into views that
        // setupViews binds.
        loadProgramInfo();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both calls sit in one try. If bus unregistering throws, the receiver is left registered.
        // An unregistered receiver, for example after registration failed in onStart, makes
        // unregisterReceiver throw IllegalArgumentException, and the empty catch hides it.
        try {
            ImageCacheApp.getBus().unregister(this);
            context.unregisterReceiver(radioReceiver);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_btn:
                toggleRadio();
                break;
            case R.id.share_btn:
                // Before any program info arrives, songInfo is empty.
                String shareText = "Şu anda Example FM'de " + songInfo + " dinliyorum. " + getString(R.string.share_url) + " @ExampleFM";
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(sendIntent, "Paylaş"));
                break;
            case R.id.sleep_btn:
                Log.d("Debug", "onClick.sleep_btn");
                ((MainActivity) getActivity()).openDrawerWithSleep();
                break;

        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered here and undone in onStop, so bus events and button-state broadcasts reach
        // only a started fragment.
        ImageCacheApp.getBus().register(this);
        try {
            context.registerReceiver(radioReceiver, new IntentFilter("radio.action.change.button.bg"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The current image URL and song text travel as extras. The URL is null and the text empty
     * until program info has been applied.
     */
    public void sendRadioAction(String action) {
        // Uses an explicit intent, so only RadioNotificationService receives the action, together
        // with the song text and image URL as they stand at this moment.
        Intent intent = new Intent(context, RadioNotificationService.class);
        intent.setAction(action);
        intent.putExtra("artisturl", songImageUrl);
        intent.putExtra("songname", songInfo);
        context.startService(intent);
    }

    private void loadProgramInfo() {
        // When offline, no request is made: the alert is shown and the views keep their layout
        // defaults.
        if (!NetworkUtil.isConnected(context)) {
            showAlert(-1, getString(R.string.no_connection));
        } else {
            Log.d("getLive", "getLive");
            ApiFactory.createLoggingAdapter().create(ApiListener.class).getProgramInfo(new Callback<NowPlaying>() {

                @Override
                public void success(NowPlaying program, Response response) {
                    handleProgramInfo(program, response);
                }

                // A null body leaves the program header unchanged but still dismisses the loading
                // dialog.
                public void handleProgramInfo(NowPlaying program, Response response) {
                    boolean isProgram = false;

                    if (program != null) {
                        // Posted before the views are updated, so other bus subscribers get the
                        // same object even if this fragment later detaches.
                        ImageCacheApp.getBus().post(new BroadcastMessage(program));

                        if (program != null) {
                            applyProgramInfo(program);
                        }

                        if (program != null) {
                            String programImage;

                            programNameLayout.setVisibility(View.VISIBLE);
                            programNameText.setText(program.getProgramName() + " YAYINDA");

                            // Characters in the allowed set stay as they are and all others are
                            // percent-escaped; for example "my pic.jpg" becomes "my%20pic.jpg".
                            // Because '%' is allowed, escapes that are already present are not
                            // escaped again.
                            programImage = Uri.encode(program.getProgramImage(), "@#&=*+-_.,:!?()/~'%");

                            Picasso.with(context).load(programImage).into(albumImage);

                            isProgram = true;
                        }

                        if (!isProgram) {
                            programNameLayout.setVisibility(View.INVISIBLE);
                        }
                    }
                    // Both the success and the failure paths dismiss the dialog, so it never stays
                    // open after a response.
                    if (loadingDialog.isShowing()) loadingDialog.dismiss();
                }

                @Override
                public void failure(RetrofitError error) {
                    error.printStackTrace();
                    if (loadingDialog.isShowing()) loadingDialog.dismiss();
                }
            });
        }
    }

    /**
     * Entry point for program info that arrives after the initial fetch.
     */
    public void updateProgramInfo(NowPlaying nowPlaying) {
        Log.d("LiveFragment", "updateLiveFragment");
        applyProgramInfo(nowPlaying);
    }

    private void applyProgramInfo(NowPlaying nowPlaying) {
        if (nowPlaying != null) {

            // View and Picasso work is skipped when the fragment is not attached. The player is
            // still updated, so its now-playing data stays current.
            if (isAdded()) {
                songInfo = nowPlaying.getArtistName() + " - " + nowPlaying.getSongName();

                songNameText.setText(songInfo);
                songImageUrl = Uri.encode(nowPlaying.getSongImage(), "@#&=*+-_.,:!?()/~'%");

                // The corner transformation is built from the image view's measured width, which
                // is 0 if the view has not been laid out yet.
                Picasso.with(context).load(songImageUrl).placeholder(R.drawable.placeholder).transform(new RoundedCornersTransformation(6, songImage.getMeasuredWidth() / 2, -1)).into(songImage);
            }

            RadioPlayer radioPlayer = RadioPlayer.getInstance(context);
            if (radioPlayer != null) {
                radioPlayer.setNowPlaying(nowPlaying);
            }
        }
    }

    /**
     * Moves the slider one step. SeekBar clamps the value to 0..max, and a real change fires
     * onProgressChanged, which sets the stream volume. For example, at max 15 with progress 15,
     * raising the volume leaves it at 15 and makes no call.
     */
    public void adjustVolume(boolean volUp) {
        int currentVol = volumeSeekBar.getProgress();
        if (volUp) currentVol += 1;
        else currentVol -= 1;
        volumeSeekBar.setProgress(currentVol);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-announces the app name as the screen title on the bus after a rotation or other
        // configuration change.
        ImageCacheApp.getBus().post(new TitleEvent(getString(R.string.app_name)));

        // Refreshes the cached orientation; the field choice made in setupViews is not redone
        // here.
        initState();
    }


    protected void setSharePopupVisibility(boolean isOpen) {
        Log.d("Debug", "setSharePopupVisibility");
        // GONE rather than INVISIBLE, so the closed popup takes no layout space.
        sharePopup.setVisibility(isOpen ? View.VISIBLE : View.GONE);
    }

    /**
     * Each target button closes the popup before sharing; the close button only hides it.
     */
    private void setupShareButtons() {
        Log.d("Debug", "setShareButtons");
        setSharePopupVisibility(false);

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareToFacebook();
            }
        });

        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareToTwitter();
            }
        });

        whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareToWhatsApp();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSharePopup();
            }
        });
    }

    /**
     * The intent is bound to one app package. If that app is missing, startActivity throws
     * ActivityNotFoundException and a toast is shown instead. The text leaves out the handle that
     * the chooser share on the share button adds.
     */
    private void shareToFacebook() {
        Log.d("Debug", "btnFacebookPressed");
        hideSharePopup();

        String shareText = "Şu anda Example FM'de " + songInfo + " dinliyorum. " + getString(R.string.share_url);
        Intent intent= new Intent();
        intent.setPackage("com.facebook.katana");
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        intent.setType("text/plain");

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "Cannot find Facebook", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same flow as shareToFacebook, bound to a different app package and with its own toast
     * message.
     */
    private void shareToTwitter() {
        Log.d("Debug", "btnTwitterPressed");
        hideSharePopup();

        String shareText = "Şu anda Example FM'de " + songInfo + " dinliyorum. " + getString(R.string.share_url);
        Intent intent= new Intent();
        intent.setPackage("com.twitter.android");
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        intent.setType("text/plain");

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "Cannot find Twitter", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same flow again, with WhatsApp's package and toast.
     */
    private void shareToWhatsApp() {
        Log.d("Debug", "btnWhatsAppPressed");
        hideSharePopup();

        String shareText = "Şu anda Example FM'de " + songInfo + " dinliyorum. " + getString(R.string.share_url);
        Intent intent= new Intent();
        intent.setPackage("com.whatsapp");
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        intent.setType("text/plain");

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "Cannot find WhatsApp", Toast.LENGTH_LONG).show();
        }
    }

    private void hideSharePopup() {
        Log.d("Debug", "btnClosePressed");
        setSharePopupVisibility(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the screen view is counted each time the fragment returns to
        // the foreground.
        ElroNexApp.getInstance().getTracker().setScreenName("Ana Sayfa");
        ElroNexApp.getInstance().getTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }

}
