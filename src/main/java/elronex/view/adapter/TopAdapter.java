/*
 * Shows a ranked list of top songs in a RecyclerView, each row with its rank, song name, singer
 * name and image, with up to three kinds of ad rows mixed into the list. An entry's status picks
 * its row kind in getItemViewType (8000 song, 8001 header ad, 8002 footer ad, 8003 banner ad),
 * onCreateViewHolder builds the matching holder, and onBindViewHolder fills only song rows. Names
 * are turned into title case before display, and images load through Picasso with a placeholder.
 * Each ad holder requests its banner once, in its constructor, and shows or hides itself from the
 * result.
 */
package elronex.view.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.apache.commons.lang3.text.WordUtils;

import java.util.List;

import elronex.view.R;
import elronex.view.model.TopSong;

public class TopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<TopSong> items;
    private final LayoutInflater inflater;

    public TopAdapter(Context context, List<TopSong> objects) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        items = objects;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // Banner, header and footer types all inflate the same ad layout; each holder then looks
        // up its own AdView id in it, and a holder whose id is absent only logs. Type 1 and any
        // other value become a song row.
        if (viewType == 2) {
            View banner = inflater.inflate(R.layout.item_adview_top, parent, false);
            holder = new TopBannerHolder(banner);
        } else if (viewType == 0) {
            View header = inflater.inflate(R.layout.item_adview_top, parent, false);
            holder = new TopHeaderHolder(header);
        } else if (viewType == 3) {
            View footer = inflater.inflate(R.layout.item_adview_top, parent, false);
            holder = new TopFooterHolder(footer);
        } else {
            View item = inflater.inflate(R.layout.item_top, parent, false);
            holder = new TopItemHolder(item);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        TopSong track = items.get(position);
        // Ad rows are left as built. The cast holds because status 8000 maps to view type 1, whose
        // holder is a TopItemHolder.
        if (track != null && track.getStatus() == 8000) {
            TopItemHolder itemHolder = (TopItemHolder) holder;

            // Concatenating with an empty string makes the rank a String, so it is shown as text
            // instead of being taken as a resource id by setText(int).
            itemHolder.numberText.setText("" + track.getPosition());
            // toLowerCase uses the device's default locale. A null or empty name empties the view,
            // so no text from an earlier row stays.
            if (!TextUtils.isEmpty(track.getSongName())) {
                // Lowercasing first lets capitalize produce a uniform title case: "  HELLO wORLD "
                // becomes "hello world" after toLowerCase and trim, then "Hello World".
                String songName = WordUtils.capitalize(track.getSongName().toLowerCase().trim());
                itemHolder.songText.setText(songName);
            } else {
                itemHolder.songText.setText("");
            }

            // The same rule applies as for the song name: it is lowercased and trimmed first, and
            // a null or empty name empties the text.
            if (!TextUtils.isEmpty(track.getSingerName())) {
                String artistName = WordUtils.capitalize(track.getSingerName().toLowerCase().trim());
                itemHolder.artistText.setText(artistName);
            } else {
                itemHolder.artistText.setText("");
            }

            // '%' stays in the allowed set, so already escaped sequences pass unchanged.
            // Uri.encode gives null for a null image; then Picasso loads nothing, cancels the
            // view's earlier request and shows the placeholder.
            String encodeImagePath = Uri.encode(track.getImage(), "@#&=*+-_.,:!?()/~'%");
            if (!TextUtils.isEmpty(encodeImagePath)) {
                // Picasso ties each request to its target view, so when this holder is reused for
                // another song, its earlier load is replaced by this one.
                Picasso.with(context).load(encodeImagePath.replaceAll(" ", "%20"))
                        .placeholder(R.drawable.placeholder)
                        .into(itemHolder.artistImage);
            } else {
                Picasso.with(context).load((String) null).placeholder(R.drawable.placeholder).into(itemHolder.artistImage);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder, which reads the list directly, is
        // never called.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null list, a position past the end or any unlisted status falls back to type 1, giving
        // a song row that stays unfilled unless its status is 8000.
        if (items != null && items.size() > position) {
            // status 8000: list item, 8001: header ad, 8002: footer ad, 8003: banner ad
            switch (items.get(position).getStatus()) {
                case 8000:
                    return 1;

                case 8001:
                    return 0;

                case 8002:
                    return 3;

                case 8003:
                    return 2;
            }
        }

        return 1;
    }

    /**
     * Looks up the rank, image and both name views once per row view, so binding need not search
     * the tree.
     */
    public class TopItemHolder extends RecyclerView.ViewHolder {
        public TextView numberText, artistText, songText;
        public ImageView artistImage;

        public TopItemHolder(View itemView) {
            super(itemView);
            numberText = itemView.findViewById(R.id.number_txt);
            artistImage = itemView.findViewById(R.id.artist_img);
            artistText = itemView.findViewById(R.id.artist_name_txt);
            songText = itemView.findViewById(R.id.song_name_txt);
        }
    }

    public class TopBannerHolder extends RecyclerView.ViewHolder {

        public AdView adView;

        /**
         * Finds the banner AdView and starts one ad request per holder. The view becomes visible
         * when an ad loads and GONE on failure, so a failed slot takes no space in the list.
         */
        public TopBannerHolder(View itemView) {
            super(itemView);

            adView = itemView.findViewById(R.id.adViewTopBanner);

            AdRequest adRequest = new AdRequest.Builder().build();
            if (adView != null) {
                Log.d("LOG", "AdViewHolder_AdUnitId: " + adView.getAdUnitId());
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        adView.setVisibility(View.GONE);
                        Log.d("LOG", "AdViewHolder_Error ad: " + errorCode);
                    }
                });
            } else {
                Log.d("LOG", "AdViewHolder_adview = null");
            }
        }
    }

    public class TopFooterHolder extends RecyclerView.ViewHolder {

        public AdView adView;

        /**
         * Follows the same steps as the banner holder, with the footer AdView id and its own log
         * tag.
         */
        public TopFooterHolder(View itemView) {
            super(itemView);

            adView = itemView.findViewById(R.id.adViewTopFooter);

            AdRequest adRequest = new AdRequest.Builder().build();
            if (adView != null) {
                Log.d("TopAdapter", "Footer_AdUnitId: " + adView.getAdUnitId());
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        adView.setVisibility(View.GONE);
                        Log.d("TopAdapter", "Footer_Error: " + errorCode);
                    }
                });
            } else {
                Log.d("TopAdapter", "Footer_AdUnitId = null");
            }
        }
    }

    public class TopHeaderHolder extends RecyclerView.ViewHolder {

        public AdView adView;

        /**
         * Follows the same steps again for the header AdView id.
         */
        public TopHeaderHolder(View itemView) {
            super(itemView);

            adView = itemView.findViewById(R.id.adViewTopHeader);

            AdRequest adRequest = new AdRequest.Builder().build();
            if (adView != null) {
                Log.d("TopAdapter", "Header_AdUnitId: " + adView.getAdUnitId());
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        adView.setVisibility(View.GONE);
                        Log.d("TopAdapter", "Header_Error: " + errorCode);
                    }
                });
            } else {
                Log.d("TopAdapter", "Title_AdUnitId = null");
            }
        }
    }
}
