/*
 * Shows document pages as thumbnails, each with a page number, a selection highlight, a widget
 * count and a horizontal row of the people who own widgets on that page. setPages stores the full
 * list and stamps lastUpdateTime. applyFilter then derives displayedPages, either every page or
 * only pages with widgets. Thumbnails are loaded through Glide from a PdfBitmapUrl, with
 * lastUpdateTime as the cache signature. Each row's nested user list gets an
 * OverViewUserRecyclerViewAdapter, which is cached in userAdapters. Neither setPages nor
 * applyFilter calls notifyDataSetChanged, so the rows change only when the adapter is next
 * notified.
 */
package com.briribex.android.signhere.screen.signreader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.briribex.android.signhere.R;
import com.briribex.android.signhere.screen.signreader.loader.PdfBitmapUrl;
import com.briribex.android.signhere.utils.extension.ViewExtensionKt;
import com.briribex.android.signhere.utils.glide.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.briribex.android.signhere.widget.SelectableImageView;
import com.briribex.android.signhere.widget.SpacesItemDecoration;
import com.briribex.kmpdfkit.document.KMPDFDocument;
import com.briribex.kmpdfreader.utils.DisplayUtils;
import com.briribex.sdkwrapper.PageWidgetInfo;
import com.briribex.sdkwrapper.SignHereMode;
import com.briribex.sdkwrapper.WidgetInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import kotlin.Unit;

public class OverViewRecyclerViewAdapter extends RecyclerView.Adapter<OverViewRecyclerViewAdapter.OverViewRecyclerHolderView> {

    private int selectedPage;
    private SignHereMode mode;
    private KMPDFDocument document;
    private List<PageWidgetInfo> allPages;
    private List<PageWidgetInfo> displayedPages;
    private PageClickListener pageClickListener;
    /**
     * Keyed by each row's nested RecyclerView, so a recycled holder reuses its user adapter. As a
     * WeakHashMap, it drops an entry once its view is no longer strongly referenced.
     */
    private WeakHashMap<RecyclerView, OverViewUserRecyclerViewAdapter> userAdapters = new WeakHashMap<>();
    private boolean onlyWithWidgets = false;
    /**
     * Used as the Glide signature. It changes on each setPages call, so thumbnails cached for an
     * earlier page list are not reused, while binds between calls share cache entries.
     */
    private long lastUpdateTime = 0;

    public OverViewRecyclerViewAdapter(KMPDFDocument document) {
        this.document = document;
        // allPages is still null here, so this only records the flag. displayedPages stays null
        // and getItemCount returns 0 until setPages is called.
        applyFilter(false);
    }

    public SignHereMode getMode() {
        return mode;
    }

    @Override
    public void onBindViewHolder(@NonNull OverViewRecyclerViewAdapter.OverViewRecyclerHolderView holder, int position) {
        final PageWidgetInfo pageWidgetInfo = displayedPages.get(holder.getAdapterPosition());

        // Page numbers are zero-based, so page 0 is shown as "1".
        holder.pageNumberText.setText(String.valueOf(pageWidgetInfo.getPageNum() + 1));
        // Compares against the page number rather than the list position, so the highlight stays
        // correct under the filter. For example, with only pages 2 and 5 shown, selectedPage 5
        // highlights the second row.
        holder.thumbnailView.setSelect(selectedPage == pageWidgetInfo.getPageNum());

        int thumbnailWidth = DisplayUtils.getThumbnailWidth(holder.itemView.getContext());
        GlideApp.with(holder.thumbnailView)
                .asBitmap()
                .signature(new ObjectKey(lastUpdateTime))
                .load(new PdfBitmapUrl(document,
                        pageWidgetInfo.getPageNum(),
                        thumbnailWidth))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.bg_adddoc_loading)
                .error(R.drawable.bg_adddoc_loading)
                .override(holder.thumbnailView.getMeasuredWidth(), holder.thumbnailView.getMeasuredHeight())
                .into(holder.thumbnailView);

        ViewExtensionKt.clickWithTrigger(ViewExtensionKt.withTrigger(holder.thumbnailView, 600L), view -> {
            if (pageClickListener != null) {
                // Reports the zero-based page number, not the adapter position.
                pageClickListener.onPageClick(pageWidgetInfo.getPageNum());
            }
            return Unit.INSTANCE;
        });

        // Any exception while reading the widgets, such as a null list at size(), is only printed.
        // The recycled row then keeps the count and users it showed before.
        try {
            List<WidgetInfo> widgets = pageWidgetInfo.getWidgetInfoList();
            int count = widgets.size();
            holder.widgetCountText.setText(holder.widgetCountText.getContext().getString(R.string.screen_sign_all_pages_widget_count, String.valueOf(count)));
            // Rows for pages without widgets hide the whole widget group.
            holder.widgetGroup.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
            holder.bindUsers(widgets);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public OverViewRecyclerViewAdapter.OverViewRecyclerHolderView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_sign_all_pages, parent, false);
        return new OverViewRecyclerViewAdapter.OverViewRecyclerHolderView(view.getContext(), view, this);
    }

    @Override
    public int getItemCount() {
        return displayedPages == null ? 0 : displayedPages.size();
    }

    public void setSelectedPage(int selectedPage) {
        this.selectedPage = selectedPage;
        // Every row is rebound, because the previously highlighted row is not tracked by position.
        notifyDataSetChanged();
    }

    /**
     * With the filter on, builds a new list so allPages is left unchanged. With it off,
     * displayedPages shares the allPages reference. For example, pages whose widget counts are 0,
     * 2, 0 and 1 filter down to the second and fourth pages. If allPages is null, only the flag is
     * stored.
     */
    public void applyFilter(boolean onlyWithWidgets) {
        this.onlyWithWidgets = onlyWithWidgets;
        if (allPages != null) {
            if (onlyWithWidgets) {
                List<PageWidgetInfo> copy = new ArrayList<>();
                for (PageWidgetInfo pageWidgetInfo : allPages) {
                    if (!pageWidgetInfo.getWidgetInfoList().isEmpty()) {
                        copy.add(pageWidgetInfo);
                    }
                }
                displayedPages = copy;
            } else {
                displayedPages = allPages;
            }
        }
    }

    public void setPageClickListener(PageClickListener pageClickListener) {
        this.pageClickListener = pageClickListener;
    }

    public void setMode(SignHereMode mode) {
        this.mode = mode;
    }

    public void setPages(List<PageWidgetInfo> pages) {
        allPages = pages;
        // A fresh timestamp changes the Glide signature for every thumbnail of the new list.
        lastUpdateTime = System.currentTimeMillis();
        // Reapplies the current filter choice, so replacing the pages keeps the filter setting.
        applyFilter(onlyWithWidgets);
    }

    public static class OverViewRecyclerHolderView extends RecyclerView.ViewHolder {

        public TextView pageNumberText;
        public SelectableImageView thumbnailView;
        public TextView widgetCountText;
        public RecyclerView userList;
        private OverViewRecyclerViewAdapter adapter;
        private Group widgetGroup;

        public OverViewRecyclerHolderView(Context context, @NonNull View itemView, OverViewRecyclerViewAdapter adapter) {
            super(itemView);

            this.adapter = adapter;
            pageNumberText = itemView.findViewById(R.id.item_page_number);
            thumbnailView = itemView.findViewById(R.id.item_imageview);
            widgetCountText = itemView.findViewById(R.id.item_count);
            userList = itemView.findViewById(R.id.item_userlist);
            widgetGroup = itemView.findViewById(R.id.widget_group);

            LinearLayoutManager layoutManager = new LinearLayoutManager(userList.getContext());
            layoutManager.setOrientation(RecyclerView.HORIZONTAL);
            userList.setLayoutManager(layoutManager);

            int spacing = (int) context.getResources().getDimension(R.dimen.rv_item_spacing);
            // Added once per holder in the constructor, so rebinding never stacks extra spacing
            // decorations.
            userList.addItemDecoration(new SpacesItemDecoration(spacing, spacing, 0, 0));
        }

        public void bindUsers(List<WidgetInfo> widgets) {
            // Looks up or creates the user adapter for this row's list, then loads it with widgets
            // and mode. setAdapter comes last so the first bind sees both. The mode is copied from
            // the parent adapter on each bind.
            OverViewUserRecyclerViewAdapter userAdapter = adapter.userAdapters.get(userList);
            if (userAdapter == null) {
                userAdapter = new OverViewUserRecyclerViewAdapter();
                adapter.userAdapters.put(userList, userAdapter);
            }
            userAdapter.setWidgetInfos(widgets);
            userAdapter.setMode(adapter.getMode());
            userList.setAdapter(userAdapter);
        }
    }

    public interface PageClickListener {

        /**
         * Receives the zero-based page number of the tapped thumbnail.
         */
        void onPageClick(int i);
    }
}
