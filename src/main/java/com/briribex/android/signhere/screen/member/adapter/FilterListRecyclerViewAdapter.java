/*
 * Lists four photo filters, each with a name, an icon and a rule string, built from three parallel
 * arrays into FilterItem objects when the adapter is created. At the start only the first item,
 * the one with the empty rule, is selected. A tap on a row marks only that row selected, redraws
 * the list and passes the position, name and rule to the listener; selectByFilter does the same
 * marking from a rule string without calling the listener. A bound row shows its selection through
 * its text colour and icon background.
 */
package com.briribex.android.signhere.screen.member.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.briribex.android.signhere.R;
import com.briribex.android.signhere.utils.extension.ViewExtensionKt;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class FilterListRecyclerViewAdapter extends RecyclerView.Adapter<FilterListRecyclerViewAdapter.ViewHolder> {
    /**
     * Index-aligned with iconIds and filters: entry i of each array describes the same item.
     */
    private final int[] nameIds = {
            R.string.filter_none,
            R.string.filter_office,
            R.string.filter_faded,
            R.string.filter_Id_card,
    };

    private final int[] iconIds = {
            R.drawable.filter_none,
            R.drawable.filter_office,
            R.drawable.filter_faded,
            R.drawable.filter_id_card
    };

    // Filter rules, index-aligned with nameIds and iconIds; the first entry means no filter
    private final String[] filters = {
            "",
            "@adjust saturation 1.4" +
                    " @curve RGB(0, 0)(130, 113)(255, 255)" +
                    " @adjust exposure 0.16 " +
                    "@style haze -0.35 -0.435 1 1 1 " +
                    "@style sketch 0.46" +
                    " @curve RGB(0, 0)(186, 76)(255, 255)" +
                    " @adjust shadowhighlight -200 0" +
                    " @curve RGB(0, 0)(90, 114)(160, 156)(255, 255)" +
                    " @adjust hsl 0 0 0.32",
            "@adjust saturation 0" +
                    " @adjust level 0 0.83921 0.8772",
            "@style sketch 0.63" +
                    " @curve RGB(0, 0)(127, 55)(176, 145)(255, 255)" +
                    " @adjust saturation 0 " +
                    "@adjust shadowhighlight -147 101" +
                    " @adjust level 0 1 1.5" +
                    " @style sketch 0.41" +
                    " @curve RGB(0, 0)(146, 63)(255, 255)",
    };

    private List<FilterItem> items;
    private Context context;

    private FilterSelectListener listener;

    public FilterListRecyclerViewAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
        // Loops over filters, so nameIds and iconIds need at least as many entries, or indexing
        // them throws.
        for (int i = 0; i < filters.length; i++) {
            FilterItem item = new FilterItem();
            item.filter = filters[i];
            item.name = context.getString(nameIds[i]);
            // Starts with the first, empty-rule item selected.
            item.selected = i == 0;
            item.iconRes = iconIds[i];
            items.add(item);
        }
    }

    /**
     * The switch has only a default branch, so a click on any view id leads to selection of the
     * given position.
     */
    private void onItemClick(View view, int position) {
        switch (view.getId()) {
            default:
                selectItem(position);
                if (listener != null) {
                    // Runs after selectItem, so the list already shows the new selection when the
                    // listener is told.
                    listener.onFilterSelected(position, items.get(position).name, items.get(position).filter);
                }
                break;
        }
    }

    /**
     * Leaves at most one item selected; a position outside the list, such as -1, unselects every
     * item.
     */
    private void selectItem(int position) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            items.get(i).selected = i == position;
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewholder, int i) {
        viewholder.nameView.setText(items.get(viewholder.getAdapterPosition()).name);
        viewholder.iconView.setImageResource(items.get(viewholder.getAdapterPosition()).iconRes);
        // Selected rows get lighter grey text and the selected icon background; all others get
        // grey text and the default background.
        if (items.get(i).selected) {
            viewholder.nameView.setTextColor(ContextCompat.getColor(context, R.color.greyLight));
            viewholder.iconView.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_filter_selected));
        } else {
            viewholder.nameView.setTextColor(ContextCompat.getColor(context, R.color.grey));
            viewholder.iconView.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_filter_default));
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter_select, parent, false), this);
    }

    public void setListener(FilterSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Null or empty input becomes the empty rule, which matches the first item and so selects no
     * filter; a rule string matching no item leaves nothing selected. The listener is not called.
     */
    public void selectByFilter(String filter) {
        if (TextUtils.isEmpty(filter)) {
            filter = "";
        }
        int size = items.size();
        for (int i = 0; i < size; i++) {
            FilterItem item = items.get(i);
            item.selected = filter.equals(item.filter);
        }
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private ImageView iconView;


        public ViewHolder(View view, FilterListRecyclerViewAdapter filterRecyclerViewAdapter) {
            super(view);
            nameView = view.findViewById(R.id.name);
            iconView = view.findViewById(R.id.item_img);
            // The whole row is the click target and is passed on as the clicked view.
            ViewExtensionKt.clickWithTrigger(ViewExtensionKt.withTrigger(view, 600L), it -> {
                filterRecyclerViewAdapter.onItemClick(it, getAdapterPosition());
                return Unit.INSTANCE;
            });
        }
    }

    public interface FilterSelectListener {
        void onFilterSelected(int position, String name, String filter);
    }

    /**
     * One row's data: display name, rule string, selection flag and icon resource, changed in
     * place by selectItem and selectByFilter.
     */
    public static class FilterItem {
        String name;
        String filter;
        boolean selected;
        int iconRes;
    }

}
