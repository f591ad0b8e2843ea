/*
 * Lists the user's stamp images as selectable rows. setStamps takes server items, keeps only those
 * whose category is "stamp", turns each into a StampBean, sorts them, and clears every checked
 * flag and the selected position before redrawing. onBindViewHolder shows a row's checked state as
 * the icon background, loads its image with Glide and reports taps to an OnStampActionListener,
 * while the select icon reports the stamp id. checkItem, uncheckItem and setSelectedPosition only
 * change state, so the caller decides when to refresh.
 */
package com.briribex.android.signhere.screen.signreader.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.signature.ObjectKey;
import com.briribex.android.signhere.R;
import com.briribex.android.signhere.net.responses.StampOrSignatureBean;
import com.briribex.android.signhere.screen.member.bean.StampBean;
import com.briribex.android.signhere.screen.signreader.util.SignReaderUtils;
import com.briribex.android.signhere.utils.extension.ViewExtensionKt;
import com.briribex.android.signhere.utils.glide.GlideApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

public class ReaderViewSignListRecyclerViewAdapter
        extends RecyclerView.Adapter<ReaderViewSignListRecyclerViewAdapter.ReaderViewSignListHolderView> {

    private Context context;

    /**
     * Filled only by setStamps, which notifies afterwards; the positions passed to the listener
     * index into this list.
     */
    private List<StampBean> stamps;

    public void setOnStampActionListener(OnStampActionListener listener) {
        this.listener = listener;
    }

    private OnStampActionListener listener;

    /**
     * -1 means no row is selected; setStamps resets it through clearCheckedStates, and checkItem
     * and uncheckItem leave it unchanged.
     */
    private int selectedPosition = -1;

    public ReaderViewSignListRecyclerViewAdapter(Context context) {
        this.context = context;
        stamps = new ArrayList<>();
    }

    /**
     * Flags and selection are reset together so a new list never starts with a stale selection.
     */
    private void clearCheckedStates() {
        try {
            for (StampBean stamp : stamps) {
                stamp.isChecked = false;
            }
            selectedPosition = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The select-icon click is wired once per holder, so it reads the row's position when tapped,
     * not when bound.
     */
    public static class ReaderViewSignListHolderView extends RecyclerView.ViewHolder {
        private ImageView selectIcon;
        private ImageView stampIcon;

        public ReaderViewSignListHolderView(@NonNull View itemView, ReaderViewSignListRecyclerViewAdapter adapter) {
            super(itemView);
            selectIcon = itemView.findViewById(R.id.readerSignList_source_select);
            stampIcon = itemView.findViewById(R.id.readerSignList_source_icon);
            ViewExtensionKt.clickWithTrigger(ViewExtensionKt.withTrigger(selectIcon, 600L), v -> {
                int position = getAdapterPosition();
                // NO_POSITION means the row no longer maps to the data, so the tap is dropped
                // instead of indexing the list.
                if (adapter != null && adapter.listener != null && position != RecyclerView.NO_POSITION) {
                    adapter.listener.onStampIdSelected(position, adapter.stamps.get(position).id);
                }
                return Unit.INSTANCE;
            });
        }
    }

    /**
     * Synchronized guards only concurrent setStamps calls; the other methods read the list without
     * the lock.
     */
    public synchronized void setStamps(List<StampOrSignatureBean> stampBeans) {
        try {
            stamps.clear();
            // The quoted 'Z' is matched as a literal, so the time is read in the formatter's
            // default time zone.
            SimpleDateFormat sdfAdvance = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            if (stampBeans != null) {
                for (StampOrSignatureBean signature : stampBeans) {
                    if ("stamp".equals(signature.getCategory())) {
                        // A null or malformed updated_at throws here and ends the loop; the
                        // finally block still sorts, resets and redraws whatever was added before
                        // it.
                        Date updatedAt = sdfAdvance.parse(signature.getUpdated_at());
                        StampBean stamp = new StampBean(String.valueOf(signature.getId()), signature.getRaw(), false, updatedAt);
                        stamps.add(stamp);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Relies on StampBean's natural ordering.
            Collections.sort(stamps);
            clearCheckedStates();
            notifyDataSetChanged();
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public boolean isEmpty() {
        return stamps == null || stamps.isEmpty();
    }

    @Override
    public int getItemCount() {
        return stamps.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ReaderViewSignListHolderView holder, int position) {
        // The stamp bound now is captured for the click below, while the position is re-read at
        // tap time.
        final StampBean stamp = stamps.get(holder.getAdapterPosition());
        Drawable select;
        if (stamp.isChecked) {
            select = ContextCompat.getDrawable(context, R.drawable.btn_select);
        } else {
            select = ContextCompat.getDrawable(context, R.drawable.btn_unselect);
        }
        holder.stampIcon.setBackground(select);

        // Re-registered on every bind so a reused holder reports the stamp it currently shows.
        ViewExtensionKt.clickWithTrigger(ViewExtensionKt.withTrigger(holder.stampIcon, 600L), v -> {
            int clickedPosition = holder.getAdapterPosition();
            if (listener != null && clickedPosition != RecyclerView.NO_POSITION) {
                listener.onStampClicked(clickedPosition, stamp);
            }
            return Unit.INSTANCE;
        });

        GlideApp.with(holder.stampIcon.getContext())
                .asDrawable()
                .fitCenter()
                .load(new GlideUrl(SignReaderUtils.getFile(stamp.fileSource)))
                .signature(new ObjectKey(stamp.fileSource)) //以Key取代網址
                .placeholder(2131230961)
                .error(2131230960)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(holder.stampIcon.getMeasuredWidth(), holder.stampIcon.getMeasuredHeight())
                .into(holder.stampIcon);

    }

    @NonNull
    @Override
    public ReaderViewSignListHolderView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without a parent; RecyclerView attaches the item view itself.
        View convertView = View.inflate(parent.getContext(), R.layout.recycler_view_item_stamp, null);
        return new ReaderViewSignListHolderView(convertView, this);
    }

    public interface OnStampActionListener {
        void onStampClicked(int position, StampBean bean);
        void onStampIdSelected(int position, String selectedId);
    }

    /**
     * Does not notify, so the change shows only after the caller refreshes the row; negative
     * positions are ignored and out-of-range ones are caught and printed.
     */
    public void checkItem(int position) {
        if (position < 0) {
            return;
        }
        try {
            StampBean stamp = stamps.get(position);
            stamp.isChecked = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rules as checkItem for negative and out-of-range positions.
     */
    public void uncheckItem(int position) {
        if (position < 0) {
            return;
        }
        try {
            StampBean stamp = stamps.get(position);
            stamp.isChecked = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
