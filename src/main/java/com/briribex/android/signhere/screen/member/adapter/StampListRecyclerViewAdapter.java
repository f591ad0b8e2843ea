/*
 * Shows the user's stamps as images, built from server beans of category "stamp", sorted, each
 * with a checked flag. setStamps rebuilds the list and always ends by sorting, clearing every
 * check and the selected position, and redrawing. Checked rows get the selected background and a
 * visible button. checkItem, uncheckItem and setSelectedPosition only change state, so keeping
 * selectedPosition in step with the checks and redrawing is left to the caller.
 */
package com.briribex.android.signhere.screen.member.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.signature.ObjectKey;
import com.briribex.android.signhere.R;
import com.briribex.android.signhere.net.responses.StampOrSignatureBean;
import com.briribex.android.signhere.screen.member.bean.StampBean;
import com.briribex.android.signhere.screen.signreader.util.SignReaderUtils;
import com.briribex.android.signhere.utils.glide.GlideApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StampListRecyclerViewAdapter extends RecyclerView.Adapter<StampListRecyclerViewAdapter.StampListHolderView> {
    private Context context;
    private List<StampBean> stamps;

    /**
     * NO_POSITION means nothing is selected; the adapter only resets this value and never derives
     * it from the checked flags.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;


    public StampListRecyclerViewAdapter(Context context) {
        this.context = context;
        stamps = new ArrayList<>();
    }

    private void clearChecked() {
        try {
            for (StampBean stamp : stamps) {
                stamp.isChecked = false;
            }
            selectedPosition = RecyclerView.NO_POSITION;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public synchronized void setStamps(List<StampOrSignatureBean> stampOrSignatureBeans) {
        try {
            stamps.clear();
            // The pattern expects milliseconds and a literal Z suffix; a new formatter is made per
            // call because SimpleDateFormat is not thread-safe.
            final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            if (stampOrSignatureBeans != null) {
                for (StampOrSignatureBean item : stampOrSignatureBeans) {
                    // Beans of any other category are skipped; a null category is skipped too,
                    // since the constant is on the left of equals.
                    if ("stamp".equals(item.getCategory())) {
                        // A timestamp that fails to parse throws, which ends the loop: items added
                        // before it are kept and the rest are dropped.
                        Date updateAt = formatter.parse(item.getUpdated_at());
                        StampBean stampBean = new StampBean(String.valueOf(item.getId()), item.getRaw(), false, updateAt);
                        stamps.add(stampBean);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs even after an exception, sorting by StampBean's own ordering, so the list
            // always ends sorted, unchecked and redrawn.
            Collections.sort(stamps);
            clearChecked();
            notifyDataSetChanged();
        }
    }

    public StampBean getStamp(int position) {
        StampBean result = null;
        try {
            // An index out of range is caught and gives null instead of throwing.
            result = stamps.get(position);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public boolean isEmpty() {
        return null == stamps || stamps.isEmpty();
    }

    @Override
    public void onBindViewHolder(@NonNull StampListHolderView viewholder, int i) {
        int pos = viewholder.getAdapterPosition();
        Drawable selectedBg = ContextCompat.getDrawable(context, R.drawable.bg_stamp_selected);
        Drawable unselectedBg = ContextCompat.getDrawable(context, R.drawable.bg_stamp_unselected);
        // INVISIBLE rather than GONE keeps the button's space, so a row keeps its size whether
        // checked or not.
        if (stamps.get(pos).isChecked) {
            viewholder.imageView.setBackground(selectedBg);
            viewholder.button.setVisibility(View.VISIBLE);
        } else {
            viewholder.imageView.setBackground(unselectedBg);
            viewholder.button.setVisibility(View.INVISIBLE);
        }

        // The image comes from SignReaderUtils.getFile on the stamp's source; the signature is
        // that source, and RESOURCE disk caching stores the decoded, transformed image rather than
        // the original data.
        GlideApp.with(viewholder.imageView.getContext()).asDrawable()
                .fitCenter()
                .load(new GlideUrl(SignReaderUtils.getFile(stamps.get(pos).fileSource)))
                .signature(new ObjectKey(stamps.get(pos).fileSource))
                .placeholder(R.drawable.photo_ic_unkown_image)
                .error(R.drawable.photo_ic_failed_to_load)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(viewholder.imageView.getMeasuredWidth(), viewholder.imageView.getMeasuredHeight())
                .into(viewholder.imageView);
    }

    @Override
    public int getItemCount() {
        return stamps.size();
    }

    @NonNull
    @Override
    public StampListHolderView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without a parent, so the item root's XML layout parameters are not applied.
        View itemView = View.inflate(parent.getContext(), R.layout.item_stamp, null);
        return new StampListHolderView(itemView);
    }

    public void checkItem(int index) {
        // Negative indexes are ignored and an index past the end is caught and logged; neither
        // this method nor uncheckItem redraws.
        if (index < 0) {
            return;
        }
        try {
            stamps.get(index).isChecked = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void uncheckItem(int index) {
        if (index < 0) {
            return;
        }
        try {
            stamps.get(index).isChecked = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public static class StampListHolderView extends RecyclerView.ViewHolder {
        private AppCompatImageView imageView;

        public ImageButton button;


        public StampListHolderView(@NonNull View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.image);
            button = itemView.findViewById(R.id.item_btn);
        }
    }
}
