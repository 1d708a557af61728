/*
 * Lists broadcast programs in a RecyclerView, each row with a time range, name and image, with ad
 * rows placed among them as list entries. An entry's status picks its row kind in getItemViewType
 * (8000 program, 8001 header ad, 8002 footer ad), onCreateViewHolder turns the kind into a layout
 * and holder, and onBindViewHolder fills only program rows. Program images load through Picasso
 * into the recycled ImageView, with a placeholder while loading or when there is no image. Ad
 * holders request their banner once, in their constructor, and show or hide themselves from the
 * load result.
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

import java.util.List;

import elronex.view.R;
import elronex.view.model.ProgramItem;

public class StreamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;
    private Context context;
    private List<ProgramItem> items;

    public StreamAdapter(Context context, List<ProgramItem> objects) {
        this.context = context;
        items = objects;
        // One inflater, taken from the given context, serves every row kind.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        // Header and footer types inflate the same ad layout and differ only in which AdView id
        // their holder looks up in it; if that id is absent the holder logs and requests nothing.
        if (viewType == 0) {
            View header = inflater.inflate(R.layout.item_adview_prog, parent, false);
            holder = new StreamHeaderHolder(header);
        } else if (viewType == 3) {
            View footer = inflater.inflate(R.layout.item_adview_prog, parent, false);
            holder = new StreamFooterHolder(footer);
        } else {
            View item = inflater.inflate(R.layout.item_broadcast_stream, parent, false);
            holder = new StreamItemHolder(item);

        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ProgramItem program = items.get(position);
        // Ad rows skip binding. The cast holds because status 8000 maps to view type 1, whose
        // holder is a StreamItemHolder.
        if (program != null && program.getStatus() == 8000) {
            StreamItemHolder itemHolder = (StreamItemHolder) holder;
            itemHolder.hourText.setText(program.getTimeRange());
            itemHolder.nameText.setText(program.getName());

            // Characters outside the allowed set are percent-escaped. '%' is kept so existing
            // escapes are not encoded twice, and ':' '/' '?' '&' '=' are kept so the URL's
            // structure survives. Uri.encode returns null for a null image, and isEmpty treats
            // that as empty: then Picasso loads nothing, cancels the view's earlier request and
            // shows the placeholder.
            String encodeImagePath = Uri.encode(program.getImage(), "@#&=*+-_.,:!?()/~'%");
            if (!TextUtils.isEmpty(encodeImagePath)) {
                // Picasso ties each request to its target view, so when this holder is reused for
                // another program, its earlier pending load is replaced by this one.
                Picasso.with(context).load(encodeImagePath.replaceAll(" ", "%20"))
                        .placeholder(R.drawable.placeholder)
                        .into(itemHolder.image);
            } else {
                Picasso.with(context).load((String) null).placeholder(R.drawable.placeholder).into(itemHolder.image);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null list, a position past the end or an unlisted status all give type 1; such an
        // entry gets a program row that onBindViewHolder leaves unfilled unless its status is
        // 8000.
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
        // A null list counts as empty, so binding, which reads the list without a null check, is
        // never reached.
        return items == null ? 0 : items.size();
    }

    /**
     * Caches the image and the two text views of a program row, so binding need not search the
     * view tree.
     */
    public class StreamItemHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView hourText, nameText;

        public StreamItemHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.program_img);
            hourText = itemView.findViewById(R.id.hour_txt);
            nameText = itemView.findViewById(R.id.program_name_txt);
        }
    }

    public class StreamFooterHolder extends RecyclerView.ViewHolder {

        public AdView adView;

        /**
         * Finds the footer AdView in the shared ad layout and makes one ad request per holder; the
         * listener shows the view when an ad arrives and sets it GONE on failure, so an empty ad
         * slot takes no room in the list.
         */
        public StreamFooterHolder(View itemView) {
            super(itemView);

            adView = itemView.findViewById(R.id.adViewProgFooter);

            AdRequest adRequest = new AdRequest.Builder().build();
            if (adView != null) {
                Log.d("StreamAdapter", "Footer_AdUnitId: " + adView.getAdUnitId());
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        adView.setVisibility(View.GONE);
                        Log.d("StreamAdapter", "Footer_Error: " + errorCode);
                    }
                });
            } else {
                Log.d("StreamAdapter", "Footer_AdUnitId = null");
            }
        }
    }

    public class StreamHeaderHolder extends RecyclerView.ViewHolder {

        public AdView adView;

        /**
         * Follows the same steps as the footer holder, with the header AdView id and header log
         * messages.
         */
        public StreamHeaderHolder(View itemView) {
            super(itemView);

            adView = itemView.findViewById(R.id.adViewProgHeader);

            AdRequest adRequest = new AdRequest.Builder().build();
            if (adView != null) {
                Log.d("StreamAdapter", "Header_AdUnitId: " + adView.getAdUnitId());
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        adView.setVisibility(View.GONE);
                        Log.d("StreamAdapter", "Header_Error: " + errorCode);
                    }
                });
            } else {
                Log.d("StreamAdapter", "Header_AdUnitId = null");
            }
        }
    }
}
