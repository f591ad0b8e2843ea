/*
 * Each row of this user list holds a symbol view, an email label and up and down arrows. When
 * showIndex is true, the symbol shows the row's zero-based position, and the arrow that would
 * point past either end of the list is hidden. Otherwise the symbol is blank and both arrows are
 * hidden.
 */
package com.briribex.android.signhere.screen.signreader.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.briribex.android.signhere.R;
import com.briribex.android.signhere.widget.SymbolView;

/**
 * RecyclerView adapter that shows a list of users.
 */
public class ReaderUserListRecyclerViewAdapter extends RecyclerView.Adapter<ReaderUserListRecyclerViewAdapter.ReaderUserListRecyclerHolderView> {

    private boolean showIndex;

    @Override
    public void onBindViewHolder(@NonNull ReaderUserListRecyclerHolderView holder, int position) {
        if (showIndex) {
            // The position is zero-based, so the first row shows "0".
            holder.symbol.setContent(position + "");

            // With the ten rows getItemCount reports, row 0 shows only the down arrow, row 9 only
            // the up arrow, and rows 1 to 8 show both.
            if (position == 0) {
                holder.upArrow.setVisibility(View.GONE);
                holder.downArrow.setVisibility(View.VISIBLE);
            } else if (position == getItemCount() - 1) {
                holder.upArrow.setVisibility(View.VISIBLE);
                holder.downArrow.setVisibility(View.GONE);
            } else {
                holder.upArrow.setVisibility(View.VISIBLE);
                holder.downArrow.setVisibility(View.VISIBLE);
            }
        } else {
            // Holders are recycled, so the symbol and arrows are reset on every bind. Otherwise a
            // row could keep an index or arrow from its last use.
            holder.symbol.setContent("");
            holder.upArrow.setVisibility(View.GONE);
            holder.downArrow.setVisibility(View.GONE);
        }

        holder.symbol.setBgColor(Color.RED);
        holder.emailText.setText("1234567889@mail.example");

    }

    @NonNull
    @Override
    public ReaderUserListRecyclerHolderView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.sign_reader_item_userlist, null);
        return new ReaderUserListRecyclerHolderView(view);
    }

    @Override
    public int getItemCount() {
        return 10;
    }

    public static class ReaderUserListRecyclerHolderView extends RecyclerView.ViewHolder {

        public SymbolView symbol;
        public TextView emailText;
        public View upArrow;
        public View downArrow;

        public ReaderUserListRecyclerHolderView(@NonNull View itemView) {
            super(itemView);

            symbol = itemView.findViewById(R.id.symbol_view);
            emailText = itemView.findViewById(R.id.email_text);
            upArrow = itemView.findViewById(R.id.up_arrow);
            downArrow = itemView.findViewById(R.id.down_arrow);
        }
    }
}
