/*
 * Renders the rows of a comparison table in four layouts, chosen per item by its flags.
 * getItemViewType maps the flags to a type constant, onCreateViewHolder inflates the matching
 * layout for that constant, and onBindViewHolder finds the row kind by the holder's class and
 * fills its texts, plus a check or cross icon for check rows. The check and cross drawables are
 * adapter state shared by every check row and are created only when the first check row holder is
 * built. A null item list gives an empty table.
 */
package com.briribex.android.signhere.screen.member.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.briribex.android.signhere.R;
import com.briribex.android.signhere.screen.member.bean.IAPComparisonTableItem;

import java.util.List;

public class IAPComparisonTableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<IAPComparisonTableItem> items;
    private Drawable checkDrawable;
    private Drawable crossDrawable;

    // View types: text, two-text and right-text rows; everything else is a check row (0x1234)
    @Override
    public int getItemViewType(int position) {
        // Flags are tested in this order and the first true one wins: an item with both isTextType
        // and isTwoTextType set gets 0x4321, a text row.
        if (items.get(position).isTextType) {
            return 0x4321;
        } else if (items.get(position).isTwoTextType) {
            return 0x4322;
        } else if (items.get(position).isRightTextType) {
            return 0x4323;
        } else {
            return 0x1234;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int pos = holder.getAdapterPosition();
        // Each holder class is a separate type, so exactly one branch runs, and the holder's
        // current position picks the item.
        if (holder instanceof CheckTableItemHolderView) {
            CheckTableItemHolderView view = (CheckTableItemHolderView) holder;
            view.titleView.setText(items.get(pos).title);
            // isFreeChecked true shows the check icon, false the cross.
            if (items.get(pos).isFreeChecked) {
                view.checkView.setImageDrawable(checkDrawable);
            } else {
                view.checkView.setImageDrawable(crossDrawable);
            }
        } else if (holder instanceof TextTableItemHolderView) {
            TextTableItemHolderView view = (TextTableItemHolderView) holder;
            view.titleView.setText(items.get(pos).title);
            view.subTitleView.setText(items.get(pos).subTitle);
        } else if (holder instanceof TwoTextTableItemHolderView) {
            TwoTextTableItemHolderView view = (TwoTextTableItemHolderView) holder;
            view.titleView.setText(items.get(pos).title);
            view.subTitleView.setText(items.get(pos).subTitle);
            view.subTitleRightView.setText(items.get(pos).subTitleRight);
        } else if (holder instanceof RightTextTableItemHolderView) {
            RightTextTableItemHolderView view = (RightTextTableItemHolderView) holder;
            view.titleView.setText(items.get(pos).title);
            view.subTitleView.setText(items.get(pos).subTitle);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // 0x4321 has no branch of its own and falls to the final else, as does any other type,
        // giving the text layout.
        if (0x1234 == viewType) {
            // The check and cross icons are loaded once, with the first check row.
            if (checkDrawable == null) {
                // Both drawables are set together, so testing checkDrawable alone is enough.
                checkDrawable = ContextCompat.getDrawable(parent.getContext(), R.drawable.ic_check_pass_round);
                crossDrawable = ContextCompat.getDrawable(parent.getContext(), R.drawable.ic_check_fall_round);
            }
            return new CheckTableItemHolderView(inflater.inflate(R.layout.item_iap_comparison_table_item, parent, false));
        } else if (0x4322 == viewType) {
            return new TwoTextTableItemHolderView(inflater.inflate(R.layout.item_iap_comparison_table_item_two_text, parent, false));
        } else if (0x4323 == viewType) {
            return new RightTextTableItemHolderView(inflater.inflate(R.layout.item_iap_comparison_table_item_right_text, parent, false));
        } else {
            return new TextTableItemHolderView(inflater.inflate(R.layout.item_iap_comparison_table_item_text, parent, false));
        }
    }

    @Override
    public int getItemCount() {
        // With a null list no rows are requested, so the methods that index items are not reached.
        return items == null ? 0 : items.size();
    }

    /**
     * Check row: a title and the check or cross icon.
     */
    public static class CheckTableItemHolderView extends RecyclerView.ViewHolder {

        private TextView titleView;
        private ImageView checkView;

        public CheckTableItemHolderView(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(2131296900);
            checkView = itemView.findViewById(R.id.check_view);
        }
    }

    /**
     * Text row: title and subtitle, built for 0x4321 and for any unmatched type.
     */
    public static class TextTableItemHolderView extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView subTitleView;

        public TextTableItemHolderView(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title_view);
            subTitleView = itemView.findViewById(R.id.sub_title_view);
        }
    }

    /**
     * Two-text row: a title plus a left and a right subtitle.
     */
    public static class TwoTextTableItemHolderView extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView subTitleView;
        private TextView subTitleRightView;

        public TwoTextTableItemHolderView(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title_view);
            subTitleView = itemView.findViewById(R.id.sub_title_view);
            subTitleRightView = itemView.findViewById(R.id.sub_title_right_view);
        }
    }

    /**
     * Right-text row: title and subtitle, looked up by literal numeric view ids.
     */
    public static class RightTextTableItemHolderView extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView subTitleView;

        public RightTextTableItemHolderView(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(2131296904);
            subTitleView = itemView.findViewById(2131296903);
        }
    }
}
