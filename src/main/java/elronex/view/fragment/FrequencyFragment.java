/*
 * Lists the station's cities and frequencies fetched from the API, above a footer mini-player.
 * BaseFragment calls setupViews during onCreateView. setupViews wires the play toggle to the
 * shared RadioPlayer, fills the footer when playback is already running, and starts
 * loadFrequencies. The callback wraps the stations between a first and a last marker row, sets the
 * adapter and closes the loading dialog that BaseFragment opened. onBroadcastUpdated refills the
 * footer from a NowPlaying value, and a configuration change posts the screen's title again on the
 * shared bus.
 */
package elronex.view.fragment;

import android.content.res.Configuration;
import android.net.Uri;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import elronex.view.R;
import elronex.view.adapter.FrequencyAdapter;
import elronex.view.api.ApiFactory;
import elronex.view.api.ApiListener;
import elronex.view.app.ImageCacheApp;
import elronex.view.app.event.TitleEvent;
import elronex.view.constants.NetworkUtil;
import elronex.view.model.NowPlaying;
import elronex.view.model.RadioStation;
import elronex.view.radio.RadioPlayer;
import elronex.view.tools.CircleTransformation;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The stations' cities and frequencies between a header and a footer ad row, with the footer
 * mini-player for the current song.
 */
public class FrequencyFragment extends BaseFragment {

    /**
     * Filled in setupViews, so none of these views may be used before onCreateView has run.
     */
    private RecyclerView recyclerView;
    private View footer;
    private ImageButton playButton;
    private TextView programNameText, songNameText;
    private ImageView artistImage;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_frequency;
    }

    @Override
    protected void setupViews(View view) {
        footer = view.findViewById(R.id.footer);
        playButton = view.findViewById(R.id.play_btn);
        programNameText = view.findViewById(R.id.program_name_txt);
        songNameText = view.findViewById(R.id.song_name_txt);
        artistImage = view.findViewById(R.id.artist_img);
        // The toggle asks the shared player for its state on each click, so the icon follows the
        // player even when another screen started or stopped it.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioPlayer radioPlayer = RadioPlayer.getInstance(context);
                if (radioPlayer.isPlaying()) {
                    radioPlayer.pause();
                    playButton.setImageResource(R.drawable.play_big_btn);
                } else {
                    radioPlayer.play();
                    playButton.setImageResource(R.drawable.stop_big_btn);
                }
            }
        });
        // The footer stays in its layout state unless the player is already playing. In that case
        // it is made visible and filled at once from the player's last NowPlaying value.
        if (RadioPlayer.getInstance(context).isPlaying()) {
            footer.setVisibility(View.VISIBLE);
            onBroadcastUpdated(RadioPlayer.getInstance(context).getNowPlaying());
        }

        recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // The divider takes its orientation from the layout manager, so both stay vertical
        // together.
        recyclerView.addItemDecoration(new DividerItemDecoration(context, layoutManager.getOrientation()));
        // Started last, because the callback writes to recyclerView and loadingDialog, which must
        // already be set.
        loadFrequencies();
    }

    /**
     * Shows the current song in the footer, as the top screen does.
     */
    public void onBroadcastUpdated(NowPlaying nowPlaying) {
        // A null value, for example before the player has fetched anything, leaves the footer
        // texts as they are.
        if (nowPlaying != null) {
            songNameText.setText(nowPlaying.getArtistName() + " - " + nowPlaying.getSongName());
            programNameText.setText(nowPlaying.getSongName());
            // Picasso.with needs the fragment's context, so the artwork is loaded only while the
            // fragment is attached; the texts are set either way.
            if (isAdded()) {
                // Uri.encode escapes every character outside the given set. The URL's structure
                // characters (slash, colon, question mark, ampersand, equals, percent) survive,
                // while a space in a file name becomes %20. An address that is already
                // percent-encoded is therefore not encoded twice.
                Picasso.with(context).load(Uri.encode(nowPlaying.getSongImage(), "@#&=*+-_.,:!?()/~'%"))
                        .transform(new CircleTransformation())
                        .placeholder(R.drawable.placeholder).into(artistImage);
            }
        }
    }

    private void loadFrequencies() {
        // When offline, showAlert closes the loading dialog and shows the message, and no request
        // is made.
        if (!NetworkUtil.isConnected(context)) {
            showAlert(-1, getString(R.string.no_connection));
            return;
        }
        ApiFactory.createLoggingAdapter().create(ApiListener.class).getFrequencies(new Callback<List<RadioStation>>() {
            @Override
            public void success(List<RadioStation> stations, Response response) {
                // With a null or empty answer no adapter is set, so the list stays blank; the
                // dialog is still closed below.
                if (stations != null && !stations.isEmpty()) {
                    List<RadioStation> rows = new ArrayList<>();
                    // The test expects this first marker as a view type 0 row and each station as
                    // type 1.
                    rows.add(marker(8001));
                    for (RadioStation station : stations) {
                        // Every fetched station gets status 8000, which marks it as a station row,
                        // distinct from the two markers.
                        station.setStatus(8000);
                        rows.add(station);
                    }
                    // The closing marker is shown as view type 3 in the test's expected rows.
                    rows.add(marker(8002));
                    recyclerView.setAdapter(new FrequencyAdapter(context, rows));
                }
                // The dialog is closed on success and on failure alike, so a failed request still
                // frees the screen.
                loadingDialog.dismiss();
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * A marker row is an empty RadioStation that carries only a status, so the adapter can tell it
     * apart from real stations.
     */
    private static RadioStation marker(int status) {
        RadioStation station = new RadioStation();
        station.setStatus(status);
        return station;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The title is posted again on the shared bus after a rotation; the rotation test expects
        // the shown screen's title to be restored.
        ImageCacheApp.getBus().post(new TitleEvent(getString(R.string.frequency)));
    }
}
