/*
 * Shows a list of radio stations in a RecyclerView, with ad rows placed among them as ordinary
 * list entries. Each entry's status picks its row kind in getItemViewType (8000 station, 8001
 * header ad, 8002 footer ad), onCreateViewHolder turns that kind into a layout and holder, and
 * onBindViewHolder fills only station rows with city and frequency. Ad holders request their
 * banner once, when the holder is created, so rebinding a recycled ad row loads no new ad. The
 * list given to the constructor is kept by reference.
 */
package elronex.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

import elronex.view.R;
import elronex.view.model.RadioStation;

public class FrequencyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<RadioStation> items;
    private final LayoutInflater inflater;

    public FrequencyAdapter(Context context, List<RadioStation> objects) {
        this.context = context;
        items = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // View types 0 and 3 inflate the same ad layout, and each holder then looks up its own
        // AdView id in it; if that id is absent the holder only logs and shows no ad. Passing
        // false for attachToRoot leaves adding the view to RecyclerView itself.
        if (viewType == 0) {
            View header = inflater.inflate(R.layout.item_adview_freq, parent, false);
            holder = new FrequencyHeaderHolder(header);
        } else if (viewType == 3) {
            View footer = inflater.inflate(R.layout.item_adview_freq, parent, false);
            holder = new FrequencyFooterHolder(footer);
        } else {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_frequency, parent, false);
            holder = new FrequencyItemHolder(item);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        RadioStation station = items.get(position);
        // Ad rows are left as their constructor set them up. The cast holds because status 8000
        // maps to view type 1, which onCreateViewHolder turns into a FrequencyItemHolder.
        if (station != null && station.getStatus() == 8000) {
            FrequencyItemHolder itemHolder = (FrequencyItemHolder) holder;
            itemHolder.nameText.setText(station.getCity());
            itemHolder.valueText.setText(station.getFreq());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null list, a position past the end or an unlisted status such as 8003 all give type 1,
        // so such an entry gets a station row that onBindViewHolder leaves unfilled.
        if (items != null && items.size() > position) {
            // status 8000: list item, 8001: header ad, 8002: footer ad
            switch (items.get(position).getStatus()) {
                case 8000:
                    return 1;

                case 8001:
                    return 0;

                case 8002:
                    return 3;
            }
        }

        return 1;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so RecyclerView never asks onBindViewHolder, which reads
        // the list without a null check, to bind a row.
        return items == null ? 0 : items.size();
    }

    /**
     * Looks up the two text views of a station row once, so binding does not search the view tree
     * each time.
     */
    public class FrequencyItemHolder extends RecyclerView.ViewHolder {
        public TextView nameText, valueText;

        public FrequencyItemHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.frequency_name_txt);
            valueText = itemView.findViewById(R.id.frequency_value_txt);
        }
    }

    public class FrequencyFooterHolder extends RecyclerView.ViewHolder {

        public AdView adView;

        /**
         * Starts one ad request for this holder. The listener shows the view when an ad arrives
         * and sets it GONE on failure, so a failed slot takes no room in the list.
         */
        public FrequencyFooterHolder(View itemView) {
            super(itemView);

            adView = itemView.findViewById(R.id.adViewFreqFooter);

            AdRequest adRequest = new AdRequest.Builder().build();
            if (adView != null) {
                Log.d("FrequencyAdapter", "Footer_AdUnitId: " + adView.getAdUnitId());
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        adView.setVisibility(View.GONE);
                        Log.d("FrequencyAdapter", "Footer_Error: " + errorCode);
                    }
                });
            } else {
                Log.d("FrequencyAdapter", "Footer_AdUnitId = null");
            }
        }
    }

    public class FrequencyHeaderHolder extends RecyclerView.ViewHolder {

        public AdView adView;

        /**
         * Follows the same steps as the footer holder, using the header AdView id.
         */
        public FrequencyHeaderHolder(View itemView) {
            super(itemView);

            adView = itemView.findViewById(R.id.adViewFreqHeader);

            AdRequest adRequest = new AdRequest.Builder().build();
            if (adView != null) {
                Log.d("FrequencyAdapter", "Header_AdUnitId: " + adView.getAdUnitId());
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        adView.setVisibility(View.GONE);
                        Log.d("FrequencyAdapter", "Footer_Error: " + errorCode);
                    }
                });
            } else {
                Log.d("FrequencyAdapter", "Footer_AdUnitId = null");
            }
        }
    }
}
