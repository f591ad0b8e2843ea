/*
 * Shows a row of colour swatches from an int array and keeps a single selected index, which all
 * holders share through the adapter reference each one holds. A tap stores the tapped position as
 * selected, reports that position to the listener if one is set, and then redraws every row so the
 * old and new selection both update. Each colour value doubles as its item id, and bindColor reads
 * the colour back through getItemId.
 */
package com.briribex.android.signhere.screen.member.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.briribex.android.signhere.utils.extension.ViewExtensionKt;
import com.briribex.android.signhere.widget.SelectableCircleView;
import com.briribex.android.signhere.widget.commonlistener.OnColorSelectListener;

import kotlin.Unit;

public class ColorSelectAdapter extends RecyclerView.Adapter<ColorSelectAdapter.ViewHolder>{
    private int[] colors;
    private OnColorSelectListener listener;
    /**
     * Starts at 0, so the first swatch is drawn selected before any tap.
     */
    private int selectedIndex = 0;
    /**
     * -1 means the default item_color_select layout is used.
     */
    private int layoutRes = -1;

    public ColorSelectAdapter(int[] colors) {
        this.colors = colors;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewholder, int i) {
        viewholder.bindColor();
        viewholder.bindSelected(selectedIndex);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = null;
        if (layoutRes != -1) {
            // Inflating with a null parent means the root layout parameters from the XML are not
            // applied.
            itemView = LayoutInflater.from(parent.getContext()).inflate(layoutRes, null);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(com.briribex.android.signhere.R.layout.item_color_select, null);
        }
        return new ViewHolder(this, itemView);
    }



    public void setListener(OnColorSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the index; rows show it on their next bind, such as the redraw a tap triggers.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    @Override
    public int getItemCount() {
        return colors.length;
    }

    @Override
    public long getItemId(int position) {
        // The colour is its own id: opaque red 0xFFFF0000 is the int -65536, widened to the long
        // -65536, and the int cast in bindColor gives back -65536 unchanged.
        return colors[position];
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {

        SelectableCircleView colorView;
        ColorSelectAdapter adapter;

        public ViewHolder(ColorSelectAdapter adapter, @NonNull View itemView) {
            super(itemView);
            this.adapter = adapter;
            colorView = itemView.findViewById(com.briribex.android.signhere.R.id.color_view);
            ViewExtensionKt.clickWithTrigger(ViewExtensionKt.withTrigger(colorView, 600L), view -> {
                // notifyDataSetChanged comes after this store, so the redraw uses the new
                // selectedIndex.
                adapter.setSelectedIndex(getAdapterPosition());
                if (adapter.listener != null) {
                    adapter.listener.onColorSelected(getAdapterPosition());
                }
                adapter.notifyDataSetChanged();
                return Unit.INSTANCE;
            });
        }

        protected void bindColor() {
            colorView.setColor((int)adapter.getItemId(getAdapterPosition()));
            colorView.requestLayout();
        }

        protected void bindSelected(int selectIndex) {
            // Called with the adapter's selectedIndex on every bind, so exactly the row at that
            // position is drawn selected.
            colorView.setSelect(getAdapterPosition() == selectIndex);
        }

    }

}
