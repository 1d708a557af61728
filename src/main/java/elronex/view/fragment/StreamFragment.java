/*
 * Shows the weekly broadcast schedule as day tabs over a list, with a mini player footer.
 * loadStreams fetches the whole guide through Retrofit on setup and on pull-to-refresh, and keeps
 * it in streams. Selecting Monday then routes through onCheckedChanged, which on the first load
 * switches to today's tab. Each selection turns the day's program items into a list wrapped with
 * marker entries and gives it a fresh adapter. The play button drives RadioPlayer directly.
 * Now-playing data comes from the player at setup and from updateNowPlaying afterwards.
 */
package elronex.view.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import elronex.view.R;
import elronex.view.adapter.StreamAdapter;
import elronex.view.api.ApiFactory;
import elronex.view.api.ApiListener;
import elronex.view.app.ImageCacheApp;
import elronex.view.app.ElroNexApp;
import elronex.view.app.event.TitleEvent;
import elronex.view.constants.NetworkUtil;
import elronex.view.listener.NowPlayingListener;
import elronex.view.model.GuideResponse;
import elronex.view.model.NowPlaying;
import elronex.view.model.ProgramItem;
import elronex.view.model.ProgramListResponse;
import elronex.view.radio.RadioPlayer;
import elronex.view.tools.CircleTransformation;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class StreamFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * One entry per weekday; an entry is found by the position of its day button inside the radio
     * group.
     */
    private List<ProgramListResponse> streams;
    private RadioGroup radioGroup;
    private RadioButton mondayRadio;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private TextView programNameText;
    private ImageView artistImage;
    private TextView songNameText;
    /**
     * Set in onAttach; the host activity must implement NowPlayingListener.
     */
    private NowPlayingListener callbackListener;
    private ImageButton playButton;
    private View footer;

    /**
     * True until the first selection handled after data loads; getTodayRadioId clears it.
     */
    private boolean useTodayRadio = true;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_broadcast_stream;
    }

    /**
     * Fails fast with a clear message when the host activity does not implement the listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            callbackListener = (NowPlayingListener) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement NowPlayingListener");
        }
    }

    @Override
    protected void setupViews(View rootView) {
        footer = rootView.findViewById(R.id.footer);
        playButton = rootView.findViewById(R.id.play_btn);
        programNameText = rootView.findViewById(R.id.program_name_txt);
        songNameText = rootView.findViewById(R.id.song_name_txt);
        artistImage = rootView.findViewById(R.id.artist_img);

        // Called after footer, playButton and the now-playing views are bound, because it may fill
        // them right away.
        setupPlayButton();

        radioGroup = rootView.findViewById(R.id.radio_group);
        radioGroup.setOnCheckedChangeListener(this);
        mondayRadio = rootView.findViewById(R.id.monday_rb);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        final DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(itemDecoration);

        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadStreams();
            }
        });

        // The first load runs here; later loads come only from swipe refresh.
        loadStreams();
    }

    /**
     * Unlike the live screen, this toggles the player directly rather than through service
     * intents, and it flips the icon right after the call.
     */
    private void setupPlayButton(){
        RadioPlayer radioPlayer = RadioPlayer.getInstance(context);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (RadioPlayer.getInstance(context) != null && RadioPlayer.getInstance(context).isPlaying()) {
                    RadioPlayer.getInstance(context).pause();
                    playButton.setImageResource(R.drawable.play_big_btn);
                } else {
                    RadioPlayer.getInstance(context).play();
                    playButton.setImageResource(R.drawable.stop_big_btn);
                }
            }
        });

        // The footer is shown only if audio is playing when the views are built; otherwise it
        // keeps its layout visibility.
        if (radioPlayer != null && radioPlayer.isPlaying()) {
            footer.setVisibility(View.VISIBLE);
            applyNowPlaying(radioPlayer.getNowPlaying());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        ImageCacheApp.getBus().register(this);
    }

    @Override
    public void onStop() {
        // Unregisters before calling super, mirroring onStart.
        ImageCacheApp.getBus().unregister(this);
        super.onStop();
    }

    public void updateNowPlaying(NowPlaying nowPlaying) {
        Log.d("StreamFragment", "updateNowPlaying");
        applyNowPlaying(nowPlaying);
    }

    private void applyNowPlaying(NowPlaying nowPlaying) {
        if (nowPlaying != null) {
            // The program name line is also set to the song name, so both lines show song data.
            songNameText.setText(nowPlaying.getArtistName() + " - " + nowPlaying.getSongName());
            programNameText.setText(nowPlaying.getSongName());

            // The image load needs an attached fragment; the text updates above run either way.
            if (isAdded()) {
                String songImage;
                Log.d("StreamFragment", "setResult");
                Log.d("StreamFragment","getArtist : " + nowPlaying.getArtistName());
                Log.d("StreamFragment","getTitle : " + nowPlaying.getSongName());
                Log.d("StreamFragment","getImage : " + nowPlaying.getSongImage());

                // Same encoding as the live screen: only characters outside the allowed set are
                // escaped, so "a b.png" becomes "a%20b.png".
                songImage = Uri.encode(nowPlaying.getSongImage(), "@#&=*+-_.,:!?()/~'%");

                Picasso.with(context).load(songImage).transform(new CircleTransformation()).into(artistImage);
            }
        }
    }

    private void loadStreams() {
        // When offline, no request is made, and streams keeps whatever an earlier load stored.
        if (!NetworkUtil.isConnected(context))
            showAlert(-1, getString(R.string.no_connection));
        else {
            ApiFactory.createLoggingAdapter().create(ApiListener.class).getStreams(new Callback<GuideResponse>() {
                @Override
                public void success(GuideResponse guideResponse, Response response) {
                    handleStreams(guideResponse, response);
                }

                public void handleStreams(GuideResponse guideResponse, Response response) {
                    if (guideResponse != null) {
                        // A successful load replaces the whole guide; the tabs become visible only
                        // once data exists.
                        streams = guideResponse.getGuide();
                        radioGroup.setVisibility(View.VISIBLE);
                        // Checking Monday triggers onCheckedChanged, which on the first load jumps
                        // to today's tab. If Monday is already checked, no change event fires, so
                        // the list is rebuilt by a direct call.
                        if (mondayRadio.isChecked()) {
                            onCheckedChanged(radioGroup, R.id.monday_rb);
                        } else {
                            mondayRadio.setChecked(true);
                        }
                    }
                    // Clears the refresh spinner on every outcome, because a swipe may have
                    // started it.
                    swipeRefresh.setRefreshing(false);
                    if (loadingDialog.isShowing())
                        loadingDialog.dismiss();
                }

                @Override
                public void failure(RetrofitError error) {
                    error.printStackTrace();
                    swipeRefresh.setRefreshing(false);
                    if (loadingDialog.isShowing())
                        loadingDialog.dismiss();
                }
            });
        }
    }

    /**
     * A new adapter is built for each call, so no old day's rows survive a tab change.
     */
    private void populateList(List<ProgramItem> items) {
        StreamAdapter adapter = new StreamAdapter(context, items);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Has a side effect: it clears useTodayRadio, so only the first selection after loading jumps
     * to today. Monday is the fallback. For example, on a Friday it returns friday_rb.
     */
    private int getTodayRadioId() {
        int radioId = R.id.monday_rb;
        useTodayRadio = false;
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        switch (today) {
            case Calendar.MONDAY:
                radioId = R.id.monday_rb;
                break;
            case Calendar.TUESDAY:
                radioId = R.id.tuesday_rb;
                break;
            case Calendar.WEDNESDAY:
                radioId = R.id.wednesday_rb;
                break;
            case Calendar.THURSDAY:
                radioId = R.id.thurday_rb;
                break;
            case Calendar.FRIDAY:
                radioId = R.id.friday_rb;
                break;
            case Calendar.SATURDAY:
                radioId = R.id.saturday_rb;
                break;
            case Calendar.SUNDAY:
                radioId = R.id.sunday_rb;
                break;
        }

        return radioId;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int radioId) {
        // Taps before the guide arrives are ignored.
        if (streams != null) {
            // The first selection after loading jumps to today's tab instead of the checked one
            RadioButton radioButton = radioGroup.findViewById(useTodayRadio ? getTodayRadioId() : radioId);
            // The index relies on the day buttons appearing in the same order as the guide's days;
            // for example, the third button reads streams.get(2).
            int index = radioGroup.indexOfChild(radioButton);
            // Checking it keeps the visible tab in line with the list that is built, which matters
            // when the jump to today picked a different button.
            radioButton.setChecked(true);

            // Days that have no guide entry leave the current list as it is.
            if (streams.size() > index) {
                ProgramListResponse currentDay = streams.get(index);
                List<ProgramItem> items = currentDay.getItems();

                // Wrap the day's programs with a leading and a trailing marker item
                List<ProgramItem> list = new ArrayList<>();
                // Three items become five entries: a leading marker, the three items and a
                // trailing marker. An empty day gives an empty list with no markers.
                for (int i = 0; i < items.size(); i++) {
                    if (i == 0) {
                        ProgramItem dateItem = new ProgramItem();
                        dateItem.setStatus(8001);
                        list.add(dateItem);
                    }

                    ProgramItem programItem = items.get(i);
                    // The status is written onto the guide's own item objects, so they are stamped
                    // again on each selection.
                    programItem.setStatus(8000);
                    list.add(programItem);

                    if (i == (items.size() - 1)) {
                        ProgramItem endItem = new ProgramItem();
                        endItem.setStatus(8002);
                        list.add(endItem);
                    }
                }

                populateList(list);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-announces the schedule title on the bus after a configuration change.
        ImageCacheApp.getBus().post(new TitleEvent(getString(R.string.stream)));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sends a screen view hit on every resume.
        ElroNexApp.getInstance().getTracker().setScreenName("Yayın Akışı");
        ElroNexApp.getInstance().getTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }
}
