/*
 * Shows the top-songs chart in a pull-to-refresh list, with a footer for the song now playing.
 * setupViews finds the views and wires the play button, then requests the chart. Each load, first
 * or by swipe, fetches the songs from the API, wraps them with blank marker rows and sets a new
 * TopAdapter. The play button toggles the shared RadioPlayer, and now-playing data arrives through
 * updateNowPlaying. The fragment is on the event bus only between onStart and onStop.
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
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import elronex.view.R;
import elronex.view.adapter.TopAdapter;
import elronex.view.api.ApiFactory;
import elronex.view.api.ApiListener;
import elronex.view.app.ImageCacheApp;
import elronex.view.app.ElroNexApp;
import elronex.view.app.event.TitleEvent;
import elronex.view.constants.NetworkUtil;
import elronex.view.listener.NowPlayingListener;
import elronex.view.model.NowPlaying;
import elronex.view.model.TopSong;
import elronex.view.radio.RadioPlayer;
import elronex.view.tools.CircleTransformation;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TopFragment extends BaseFragment {

    private NowPlayingListener listener;

    private SwipeRefreshLayout swipeRefresh;

    private RecyclerView recyclerView;

    private View footerView;

    private ImageView playButton;

    private TextView programNameText, songNameText;

    private ImageView artistImage;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement NowPlayingListener; any other host fails here at
            // attach time with a ClassCastException naming the context.
            listener = (NowPlayingListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NowPlayingListener");
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_top;
    }

    @Override
    protected void setupViews(View view) {
        // The footer views must be found before setupPlayButton runs, because it may show the
        // footer and bind now-playing text and image into them at once.
        footerView = view.findViewById(R.id.footer);
        playButton = view.findViewById(R.id.play_btn);
        programNameText = view.findViewById(R.id.program_name_txt);
        songNameText = view.findViewById(R.id.song_name_txt);
        artistImage = view.findViewById(R.id.artist_img);

        setupPlayButton();

        // getInstance never returns null, so this shows the footer exactly when the shared player
        // is playing.
        if (RadioPlayer.getInstance(context) != null &&
                RadioPlayer.getInstance(context).isPlaying()) {
            footerView.setVisibility(View.VISIBLE);
        }

        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        // A pull-down reloads the whole list; both callbacks in loadTops stop the spinner.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTops();
            }
        });

        recyclerView = view.findViewById(R.id.recycler_view);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);

        DividerItemDecoration itemDecor = new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(itemDecor);

        // Runs after the RecyclerView has its layout manager, because the result replaces its
        // adapter.
        loadTops();
    }

    /**
     * Each click reads the player through getInstance rather than the captured radioPlayer. The
     * icon flips as soon as play or pause is called, before a starting stream has finished
     * preparing.
     */
    private void setupPlayButton() {
        final RadioPlayer radioPlayer = RadioPlayer.getInstance(context);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RadioPlayer.getInstance(context) != null &&
                        RadioPlayer.getInstance(context).isPlaying()) {
                    RadioPlayer.getInstance(context).pause();
                    playButton.setImageResource(R.drawable.play_big_btn);
                } else {
                    RadioPlayer.getInstance(context).play();
                    playButton.setImageResource(R.drawable.stop_big_btn);
                }
            }
        });

        if (radioPlayer != null && radioPlayer.isPlaying()) {
            footerView.setVisibility(View.VISIBLE);
            bindNowPlaying(radioPlayer.getNowPlaying());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so bus events reach this fragment only
        // while it is started.
        ImageCacheApp.getBus().register(this);
    }

    @Override
    public void onStop() {
        ImageCacheApp.getBus().unregister(this);
        super.onStop();
    }

    /**
     * Entry point for callers outside the fragment; it only redraws the footer's content and does
     * not change its visibility.
     */
    public void updateNowPlaying(NowPlaying nowPlaying) {
        Log.d("TopFragment", "updateNowPlaying");
        bindNowPlaying(nowPlaying);
    }

    private void bindNowPlaying(NowPlaying nowPlaying) {
        // A null NowPlaying leaves the footer untouched. The song text reads artist, a dash, then
        // song, e.g. "A - B"; the second text view shows the song name alone.
        if (nowPlaying != null) {
            songNameText.setText(nowPlaying.getArtistName() + " - " + nowPlaying.getSongName());
            programNameText.setText(nowPlaying.getSongName());

            // The image is loaded only while the fragment is attached; the text is set either way.
            if (isAdded()) {
                Log.d("TopFragment", "setResult");

                Log.d("TopFragment", "getArtist : " + nowPlaying.getArtistName());
                Log.d("TopFragment", "getTitle : " + nowPlaying.getSongName());
                Log.d("TopFragment", "getImage : " + nowPlaying.getSongImage());

                String imageEncode = Uri.encode(nowPlaying.getSongImage(), "@#&=*+-_.,:!?()/~'%");

                Picasso.with(context).load(imageEncode)
                        .transform(new CircleTransformation())
                        .placeholder(R.drawable.placeholder).into(artistImage);
            }
        }
    }

    private void loadTops() {
        // Offline, only an alert is shown and no request is made.
        if (!NetworkUtil.isConnected(context)) {
            showAlert(-1, getString(R.string.no_connection));
        } else {
            ((ElroNexApp) getActivity().getApplicationContext()).getVersionName();
            ApiListener service = ApiFactory.createLoggingAdapter().create(ApiListener.class);
            service.getTops(new Callback<List<TopSong>>() {
                @Override
                public void success(List<TopSong> topSongs, Response response) {
                    handleTops(topSongs, response);
                }

                // A null list leaves the current adapter in place, but the spinner and loading
                // dialog are still cleared.
                public void handleTops(List<TopSong> topSongList, Response response) {
                    if (topSongList != null) {
                        List<TopSong> topSongs = new ArrayList<>();
                        // Server songs are tagged 8000 and blank rows 8001, 8003 and 8002. With
                        // four songs: i=0 adds 8001 and then song 0. At i=2, which equals 4/2,
                        // 8003 goes in before song 2. At i=3, 8002 follows song 3, giving seven
                        // rows. With one song, 0 equals 1/2, giving 8001, 8003, song, 8002. An
                        // empty list gives an empty adapter.
                        int size = topSongList.size();

                        // extra rows are inserted at the start, in the middle and at the end of the list
                        for (int i = 0; i < size; i++) {
                            if (i == 0) {
                                TopSong topSongItem = new TopSong();
                                topSongItem.setStatus(8001);

                                topSongs.add(topSongItem);
                            }

                            if (i == size / 2) {
                                TopSong topSongItem = new TopSong();
                                topSongItem.setStatus(8003);

                                topSongs.add(topSongItem);
                            }

                            TopSong topSong = topSongList.get(i);
                            // Each server song's status is overwritten to 8000, replacing any
                            // earlier value.
                            topSong.setStatus(8000);

                            topSongs.add(topSong);

                            if (i == (size - 1)) {
                                TopSong topSongItem = new TopSong();
                                topSongItem.setStatus(8002);

                                topSongs.add(topSongItem);
                            }
                        }

                        showTops(topSongs);
                    }

                    swipeRefresh.setRefreshing(false);

                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // A failure is only logged; the previous list stays on screen.
                    error.printStackTrace();

                    swipeRefresh.setRefreshing(false);

                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
            });
        }
    }

    private void showTops(List<TopSong> topSongs) {
        // A new adapter is built for every load, so the whole list is replaced.
        TopAdapter topAdapter = new TopAdapter(context, topSongs);
        recyclerView.setAdapter(topAdapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posts the screen title on configuration changes, for bus subscribers that display it.
        ImageCacheApp.getBus().post(new TitleEvent(getString(R.string.top)));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports a screen view named "Top 10" to analytics on every resume.
        ElroNexApp.getInstance().getTracker().setScreenName("Top 10");
        ElroNexApp.getInstance().getTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }
}
