/*
 * Runs the radio app's main screen. A navigation drawer swaps content fragments, each tagged with
 * its title, and a sleep-timer popup lets the user pick minutes on a seek bar. A handler polls the
 * now-playing track every 10 seconds. The sleep state lives in shared preferences (sleep_mode,
 * progress, sleepRemainingTime), so restoreSleepState can rebuild the popup whenever it is shown
 * or laid out; BroadcastService counts down, and its broadcasts return through sleepReceiver into
 * handleCountdown. Track data goes from fetchLiveProgram to the event bus, the notification
 * service via startRadioService, the RadioPlayer and whichever content fragment is found by tag.
 */
package elronex.view.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.MobileAds;
import com.squareup.otto.Subscribe;

import java.util.concurrent.TimeUnit;

import elronex.view.R;
import elronex.view.api.ApiFactory;
import elronex.view.api.ApiListener;
import elronex.view.app.ImageCacheApp;
import elronex.view.app.ElroNexApp;
import elronex.view.app.event.BroadcastEvent;
import elronex.view.app.event.BroadcastMessage;
import elronex.view.app.event.TitleEvent;
import elronex.view.constants.Constants;
import elronex.view.constants.NetworkUtil;
import elronex.view.fragment.AboutFragment;
import elronex.view.fragment.FrequencyFragment;
import elronex.view.fragment.LiveFragment;
import elronex.view.fragment.StreamFragment;
import elronex.view.fragment.TopFragment;
import elronex.view.listener.NowPlayingListener;
import elronex.view.model.NowPlaying;
import elronex.view.model.VersionResponse;
import elronex.view.radio.RadioNotificationService;
import elronex.view.radio.RadioPlayer;
import elronex.view.receivers.BroadcastService;
import elronex.view.tools.PreferenceUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener,
        NowPlayingListener {

    /**
     * Set by checkForUpdate: true when either update dialog was shown, false when the installed
     * version is current; onCreate reads it when building the first LiveFragment.
     */
    private boolean updateRequired;
    /**
     * Assigned the newest activity in onCreate; nothing in this class clears it.
     */
    public static MainActivity instance;
    NavigationView bottomNavigation;
    protected SwitchCompat sleepSwitch;
    protected ImageButton applyButton;
    protected ImageButton doneButton;
    protected View sleepPopup;
    protected SeekBar seekBar;
    protected TextView thumbText;
    protected ImageView timerImage;
    protected TextView remainingTimeText;
    protected DrawerLayout drawerLayout;
    protected SharedPreferences preferences;

    //for notifications
    private String songName;
    /**
     * Filled by fetchLiveProgram and sent as intent extras by startRadioService; both stay null
     * until the first successful fetch returns data.
     */
    private String artistUrl;

    private Handler handler = new Handler();
    /**
     * Reschedules itself on every run, so the now-playing poll repeats every 10 seconds until
     * onDestroy removes the callback from the handler.
     */
    private Runnable liveUpdater = new Runnable() {
        @Override
        public void run() {
            Log.d("MainActivity", "updateLive");
            fetchLiveProgram();
            handler.postDelayed(liveUpdater, 10000);// 10 seconds
        }
    };
    /**
     * This receiver is registered in restoreSleepState and startSleepCountdown and unregistered
     * when the switch is turned off and in onDestroy.
     */
    protected BroadcastReceiver sleepReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleCountdown(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The layout must be set before initViews, because every findViewById there depends on it.
        setContentView(R.layout.activity_main2);
        instance = this;

        MobileAds.initialize(getApplicationContext());

        // The first poll runs 10 seconds after creation, not immediately.
        handler.postDelayed(liveUpdater, 10000);// 10 seconds
        initViews();
        setupListeners();
        // The config request is asynchronous, so its result sets updateRequired only after the
        // LiveFragment below has already been built.
        fetchAppConfig();
        // The fragment is added with the app name as its tag; refreshFragment,
        // updateSleepFragment, adjustVolume and fetchLiveProgram all look the live screen up by
        // that tag.
        showFragment(new LiveFragment().newInstance(!updateRequired), getString(R.string.app_name));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each time the screen loses focus, the notification service gets the start action along
        // with the current song name and artist image extras.
        startRadioService("radio.action.start");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so onTitleEvent is only delivered between onStart
        // and onStop.
        ImageCacheApp.getBus().register(this);
    }

    @Override
    protected void onStop() {
        ImageCacheApp.getBus().unregister(this);
        super.onStop();
    }

    protected void initViews() {
        // Preferences must be loaded here, before the seek bar's layout listener below can call
        // restoreSleepState, which reads them.
        preferences = getSharedPreferences("shared_pref", Context.MODE_PRIVATE);

        bottomNavigation = findViewById(R.id.navigation_drawer_bottom);
        // The bottom navigation and its social icons are optional in the layout; when absent,
        // their click handlers are never attached.
        if (bottomNavigation != null) {
            bottomNavigation.setVisibility(View.VISIBLE);
            findViewById(R.id.ic_facebook).setOnClickListener(this);
            findViewById(R.id.ic_twitter).setOnClickListener(this);
            findViewById(R.id.ic_instagram).setOnClickListener(this);
            findViewById(R.id.ic_snapchat).setOnClickListener(this);
            findViewById(R.id.slowturk_txt).setOnClickListener(this);
            // A null tint list keeps the menu icons in their own colors instead of the default
            // tint.
            bottomNavigation.setItemIconTintList(null);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(toggle);
        // Syncing draws the hamburger icon in its state to match whether the drawer is open.
        toggle.syncState();

        NavigationView navigationView = this.findViewById(R.id.navigation_drawer);
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(this);

        thumbText = findViewById(R.id.thumb_txt);
        timerImage = findViewById(R.id.timer);
        sleepPopup = findViewById(R.id.sleep_popup);
        seekBar = findViewById(R.id.seek_bar);

        seekBar.setPadding(40, 0, 40, 0);
        remainingTimeText = findViewById(R.id.remaining_time_txt);
        doneButton = findViewById(R.id.done_btn);
        doneButton.setOnClickListener(this);
        applyButton = findViewById(R.id.apply_btn);
        applyButton.setOnClickListener(this);
        sleepSwitch = findViewById(R.id.switch_btn);

        LinearLayout popupLayout = findViewById(R.id.sleep_popup_content);
        // Giving the popup content its own click listener consumes taps inside it, so they do not
        // reach the outer popup, whose click closes it.
        popupLayout.setOnClickListener(this);

        FrameLayout popup = findViewById(R.id.sleep_popup);
        popup.setOnClickListener(this);

        // send seekbar default value here;
        seekBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                restoreSleepState();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the poll and drops the sleep receiver before the activity is torn down, so neither
        // touches destroyed views.
        handler.removeCallbacks(liveUpdater);
        unregisterSleepReceiver();
        super.onDestroy();

        // On API 26 and above an activity that is finishing, not recreated for a configuration
        // change, tells the radio service to finish and then kills its own process, so nothing
        // after this call runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isChangingConfigurations()) {
            startRadioService(Constants.FINISH_ACTION);
            android.os.Process.killProcess(android.os.Process.myPid());
        }

    }

    protected void setupListeners() {
        sleepSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            // Turning the switch off while a timer is stored resets the timer and stops the
            // countdown service; the switch then becomes unclickable until apply checks it again.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    Log.d("MainActivity", "sleepIsNotChecked");
                    if (PreferenceUtils.getBoolean(preferences, "sleep_mode", false)) {

                        Log.d("MainActivity", "sleepIsActive");
                        resetSleep();
                    }
                    sleepSwitch.setClickable(false);
                    unregisterSleepReceiver();
                } else {
                    Log.d("MainActivity", "sleepIsChecked");
                    sleepSwitch.setClickable(true);
                }
            }
        });

        // keep the parent from intercepting seek bar drags
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Allow the parent to intercept touch events again.
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle seekbar touch events.
                view.onTouchEvent(event);
                return true;
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change, including those made in code, shows the apply button
                // again and moves the label.
                showSleepProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    /**
     * Called on each seek bar layout and whenever the popup is shown. It rebuilds the popup from
     * preferences: an active timer shows the stored minutes, the done button and the last
     * remaining-time text; otherwise the switch is off and the bar is at 10.
     */
    protected void restoreSleepState() {

        if (PreferenceUtils.getBoolean(preferences, "sleep_mode", false)) {
            Log.d("MainActivity", "sleepActive");
            // Checking the switch here takes the listener's checked branch, which only makes it
            // clickable again.
            sleepSwitch.setChecked(true);
            // Any earlier registration is dropped first, so the receiver is registered once.
            unregisterSleepReceiver();
            registerReceiver(sleepReceiver, new IntentFilter(BroadcastService.COUNTDOWN_BR));
            // Falls back to 10 minutes when no value was stored.
            int progress = PreferenceUtils.getInt(preferences, "progress", 10);
            // step away and back so onProgressChanged fires
            seekBar.setProgress(progress+1);
            seekBar.setProgress(progress);
            // This must come after the setProgress calls, because showSleepProgress shows apply
            // and hides done on every change.
            applyButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.VISIBLE);


            remainingTimeText.setText(PreferenceUtils.getString(preferences, "sleepRemainingTime", ""));

        } else {
            Log.d("MainActivity", "initSleep");
            sleepSwitch.setChecked(false);
            // Either branch ends at 10 and makes sure onProgressChanged fires once: a direct
            // change fires it, and an unchanged 10 needs a step up and back down.
            if (seekBar.getProgress() != 10) {
                seekBar.setProgress(10);
            } else {
                //needs to trigger onProgressChanged
                seekBar.setProgress(seekBar.getProgress() + 1);
                seekBar.setProgress(seekBar.getProgress() - 1);
            }
        }
    }

    protected void showSleepProgress(int progress) {
        applyButton.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.GONE);
        Log.d("MainActivity", "setSleepProgress" + progress + " dk");
        // The label is the minute count followed by a literal suffix.
        thumbText.setText(progress + " dk");
        // Places the label right of the thumb: for a thumb center at 100 px and a timer image 48
        // px wide, x becomes 100 + 30 + 48 = 178.
        int thumbX = seekBar.getThumb().getBounds().centerX() + 30 + timerImage.getWidth();
        thumbText.setX(thumbX);
    }

    /**
     * Puts every sleep setting back to its default (off, empty remaining time, 10 minutes), stops
     * the countdown service, then updates the live screen's sleep tint and play button.
     */
    protected void resetSleep() {
        Log.d("MainActivity", "resetSleep");
        applyButton.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.GONE);
        seekBar.setProgress(10);
        remainingTimeText.setText("");
        PreferenceUtils.putBoolean(preferences, "sleep_mode", false);
        PreferenceUtils.putString(preferences, "sleepRemainingTime", "");
        PreferenceUtils.putInt(preferences, "progress", 10);
        stopService(new Intent(this, BroadcastService.class));
        refreshFragment();
        updateSleepFragment();
    }

    /**
     * The sleep item only opens the popup over the current screen; every other item replaces the
     * content fragment, tagged with its title string, and hides the popup. Unknown ids do nothing.
     */
    public void selectMenuItem(int id) {
        switch (id) {
            case R.id.nav_sleep_mode:
                showSleepPopup(true);
                Log.d("MainActivity", "sleepModePressed");
                break;
            case R.id.nav_live:
                showFragment(new LiveFragment(), getString(R.string.app_name));
                showSleepPopup(false);
                break;
            case R.id.nav_frequency:
                showFragment(new FrequencyFragment(), getString(R.string.frequency));
                showSleepPopup(false);
                break;
            case R.id.nav_top:
                showFragment(new TopFragment(), getString(R.string.top));
                showSleepPopup(false);
                break;
            case R.id.nav_stream:
                showFragment(new StreamFragment(), getString(R.string.stream));
                showSleepPopup(false);
                break;
            case R.id.nav_about:
                showFragment(new AboutFragment(), getString(R.string.about));
                showSleepPopup(false);
                break;
        }
    }

    /**
     * Handles one countdown broadcast. An intent without extras is ignored. For example, 125000 ms
     * gives 2 minutes and 125 - 120 = 5 seconds. The formatted text is saved, so restoreSleepState
     * can show it later, and a finished flag resets the whole timer.
     */
    private void handleCountdown(Intent intent) {

        if (intent.getExtras() != null) {
            long millisUntilFinished = intent.getLongExtra("countdown", 0);
            int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
            int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
            remainingTimeText.setText(String.format(getString(R.string.remaining_time), minutes, seconds));
            PreferenceUtils.putString(preferences, "sleepRemainingTime", remainingTimeText.getText().toString());
            if (intent.getBooleanExtra("countdown_finish", false)) {
                resetSleep();
            }
        }
    }

    private void updateSleepFragment() {
        if (this.getSupportFragmentManager() != null) {
            if (this.getSupportFragmentManager().findFragmentByTag(getString(R.string.app_name)) != null) {
                ((LiveFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.app_name))).updatePlayButton();
            }
        }
    }

    protected void showSleepPopup(boolean shown) {
        // Showing the popup also re-syncs it from preferences; hiding it leaves the seek bar as it
        // is.
        sleepPopup.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (shown) {
            restoreSleepState();
        }

    }

    protected void showFragment(Fragment fragment, String title) {
        // A null fragment still updates the title and closes the drawer, leaving the current
        // content in place.
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment, title);
            transaction.commit();
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    protected void openSnapchat() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("https://snapchat.com/add/example_radio");
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * The intent is limited to the Instagram app; when that app is missing, the launch throws
     * ActivityNotFoundException and the profile opens as a web page instead.
     */
    protected void openInstagram() {
        Uri uri = Uri.parse("http://instagram.com/_u/example_radio");
        Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);

        instagramIntent.setPackage("com.instagram.android");

        try {
            startActivity(instagramIntent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.instagram.com/example_radio")));
        }
    }

    protected void openTwitter() {
        Intent intent;
        try {
            // get the Twitter app if possible
            this.getPackageManager().getPackageInfo("com.twitter.android", 0);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=123456789"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (Exception e) {
            // no Twitter app, revert to browser
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_radio"));
        }
        this.startActivity(intent);
    }

    protected void openFacebook() {
        Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
        facebookIntent.setData(Uri.parse("fb://page/123456789012"));
        // When no activity can handle the fb scheme, the same intent is pointed at the web page
        // instead.
        if (this.getPackageManager().queryIntentActivities(facebookIntent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
            facebookIntent.setData(Uri.parse("https://www.facebook.com/example_radio"));
        }
        startActivity(facebookIntent);
    }

    /**
     * Fragments post their title after a configuration change.
     */
    @Subscribe
    public void onTitleEvent(TitleEvent event) {
        // Uses the support action bar without a null check, unlike showFragment.
        getSupportActionBar().setTitle(event.getTitle());
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        selectMenuItem(item.getItemId());
        // Returning true marks the item as handled, so the drawer shows it as selected.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.slowturk_txt: {
                openUrl("http://www.radio-station.example");
                break;
            }
            case R.id.ic_facebook: {
                openFacebook();
                break;
            }
            case R.id.ic_twitter: {
                openTwitter();
                break;
            }
            case R.id.ic_instagram: {
                openInstagram();
                break;
            }
            case R.id.ic_snapchat: {
                openSnapchat();
                break;
            }
            // Tapping the dimmed area outside the popup content closes it.
            case R.id.sleep_popup: {
                Log.d("MainActivity", "onClickSleepPopup");
                showSleepPopup(false);
                break;
            }
            // Only consumes the tap, so that touches inside the popup do not close it.
            case R.id.sleep_popup_content: {
                Log.d("MainActivity", "onClickSleepPopupContent");
                break;
            }
            case R.id.apply_btn: {
                Log.d("MainActivity", "btnApplyPressed");
                applyButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.VISIBLE);
                // The timer state is saved before the switch is checked, so a later
                // restoreSleepState sees the timer as active.
                PreferenceUtils.putBoolean(preferences, "sleep_mode", true);
                PreferenceUtils.putInt(preferences, "progress", seekBar.getProgress());
                sleepSwitch.setChecked(true);
                startSleepCountdown();
                refreshFragment();
                break;
            }
            case R.id.done_btn: {
                Log.d("MainActivity", "btnDonePressed");
                break;
            }
        }
    }

    private void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }


    private void startSleepCountdown() {
        // The receiver is registered before the service starts, so the first countdown broadcast
        // reaches handleCountdown.
        registerReceiver(sleepReceiver, new IntentFilter(BroadcastService.COUNTDOWN_BR));
        startService(new Intent(this, BroadcastService.class));
    }

    private void unregisterSleepReceiver() {
        // unregisterReceiver throws when the receiver is not registered; catching that lets this
        // be called at any time, including more than once.
        try {
            unregisterReceiver(sleepReceiver);
        } catch (Exception ex) {
            // receiver was not registered
        }
    }

    private void refreshFragment() {
        if (this.getSupportFragmentManager() != null) {
            if (this.getSupportFragmentManager().findFragmentByTag(getString(R.string.app_name)) != null) {
                ((LiveFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.app_name))).updateSleepButtonTint();
            }
        }
    }

    public void openDrawerWithSleep() {
        Log.d("Debug", "openMenuWithSleep");
        // Looks the drawer up again rather than relying on the field, then opens both the drawer
        // and the sleep popup.
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.openDrawer(GravityCompat.START);
        showSleepPopup(true);
    }

    private void fetchLiveProgram() {
        // With no connection the poll is skipped, and the runnable still tries again 10 seconds
        // later.
        if (NetworkUtil.isConnected(this)) {
            Log.d("MainActivity", "getLive");
            ApiFactory.createLoggingAdapter().create(ApiListener.class).getProgramInfo(new Callback<NowPlaying>() {
                @Override
                public void success(NowPlaying data, Response response) {
                    handleNowPlaying(data, response);
                }

                public void handleNowPlaying(NowPlaying data, Response response) {
                    if (data != null) {
                        // Every non-null response is posted on the bus and refreshes the
                        // notification extras, even when the song has not changed.
                        ImageCacheApp.getBus().post(new BroadcastMessage(data));
                    }
                    if (data != null) {
                        songName = data.getArtistName() + " - " + data.getSongName();
                        artistUrl = data.getSongImage();
                        startRadioService("radio.action.song_info");

                        // Only a change of song name does the heavier updates. lastProgram starts
                        // empty, so the first named song always counts as new; TextUtils.equals
                        // treats two nulls as equal.
                        if (!TextUtils.equals(lastProgram, data.getSongName())) {
                            Log.d("MainActivity", "getLive" + ": " + data.getSongName());
                            RadioPlayer radioPlayer = RadioPlayer.getInstance(getApplicationContext());
                            if (radioPlayer != null) {
                                radioPlayer.setNowPlaying(data);
                            }
                            lastProgram = data.getSongName();
                            ImageCacheApp.getBus().post(new BroadcastEvent(data));
                            LiveFragment liveFragment = (LiveFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.app_name));
                            TopFragment topFragment = (TopFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.top));
                            FrequencyFragment frequencyFragment = (FrequencyFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.frequency));
                            StreamFragment streamFragment = (StreamFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.stream));

                            if (data != null) {
                                // Only the first fragment found in the order live, top, frequency,
                                // stream gets the new data.
                                if (liveFragment != null) {
                                    liveFragment.updateProgramInfo(data);
                                } else if (topFragment != null) {
                                    topFragment.updateNowPlaying(data);
                                } else if (frequencyFragment != null) {
                                    frequencyFragment.onBroadcastUpdated(data);
                                } else if (streamFragment != null) {
                                    streamFragment.updateNowPlaying(data);
                                } else {
                                    Log.d("MainActivity", "getLive : no fragment");
                                }
                            }
                        } else {
                            Log.d("MainActivity", "getLive : no change");
                        }
                    }

                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // A failed request is only logged; the next poll tries again.
                    retrofitError.printStackTrace();
                }
            });
        }
    }

    private void fetchAppConfig() {
        if (NetworkUtil.isConnected(this)) {
            // Runs once at creation, when a connection is available; the answer goes to
            // checkForUpdate.
            ApiFactory.createAdapter().create(ApiListener.class).getAppConfig(new Callback<VersionResponse>() {
                @Override
                public void success(VersionResponse data, Response response) {
                    handleVersion(data, response);
                }

                public void handleVersion(VersionResponse data, Response response) {

                    if (data != null) {
                        checkForUpdate(data.getAndroid().getMinimumVersion(), data.getAndroid().getCurrentVersion());
                    }

                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    retrofitError.printStackTrace();
                }
            });
        }
    }


    /**
     * Song name from the last handled change, compared in fetchLiveProgram to skip repeated
     * updates.
     */
    String lastProgram = "";

    /**
     * The action picks the service's task, and the extras carry the latest song and image fields.
     * On API 26 and above the service must be started as a foreground service.
     */
    public void startRadioService(String action) {
        Intent serviceIntent;
        serviceIntent = new Intent(this, RadioNotificationService.class);
        serviceIntent.setAction(action);
        serviceIntent.putExtra("artisturl", artistUrl);
        serviceIntent.putExtra("songname", songName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // Volume key presses are forwarded to the live screen on key down only; the event still
        // goes to super, so the system handles the key as well.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    adjustVolume(true);
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    adjustVolume(false);
                }
                break;
        }

        return super.dispatchKeyEvent(event);
    }

    private void adjustVolume(boolean isVolumeUp) {
        LiveFragment liveFragment = (LiveFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.app_name));
        // When the live screen is not shown, volume keys get only the default handling.
        if (liveFragment != null) {
            liveFragment.adjustVolume(isVolumeUp);
        }
    }

    private void checkForUpdate(String minVer, String latestVer) {
        // Below the minimum version, the dialog cannot be dismissed, and both buttons finish the
        // activity; the positive one opens the store listing first.
        if (ElroNexApp.getInstance().isVersionBehind(minVer)) {
            new MaterialDialog.Builder(this)
                    .title(R.string.app_name)
                    .content(R.string.app_must_update)
                    .positiveText(R.string.update_now)
                    .negativeText(R.string.disagree)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            ElroNexApp.openInStore(MainActivity.this, MainActivity.this.getPackageName());
                            MainActivity.this.finish();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            MainActivity.this.finish();
                        }
                    })
                    .cancelable(false)
                    .show();
            updateRequired = true;
        } else if (ElroNexApp.getInstance().isVersionOlderThan(latestVer)) {
            new MaterialDialog.Builder(this)
                    .title(R.string.app_name)
                    .content(R.string.app_can_update)
                    .positiveText(R.string.update_now)
                    .negativeText(R.string.continue_to_app)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            ElroNexApp.openInStore(MainActivity.this, MainActivity.this.getPackageName());
                            MainActivity.this.finish();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {

                        }
                    })
                    .cancelable(false)
                    .show();
            updateRequired = true;
        } else {
            updateRequired = false;
        }
    }


}
