package com.briribex.android.signhere.widget;

import com.briribex.android.signhere.widget.radiobuttonlist.RadioButtonListDialog;
import com.briribex.android.signhere.widget.radiobuttonlist.RadioButtonListItem;

/**
 * The inbox filter's choice: item 0 shows all tasks, item 1 only those that expire soon. The
 * filter's label follows the choice and the filter's callback runs so that the list reloads.
 */
class InboxFilterCallback implements RadioButtonListDialog.Listener {
    private final InboxFilterView filterView;

    InboxFilterCallback(InboxFilterView filterView) {
        this.filterView = filterView;
    }

    @Override
    public void onPositiveClick(int which, RadioButtonListItem item) {
        boolean showAll = which == 0;
        if (showAll == filterView.showingAll) {
            return;
        }
        filterView.showingAll = showAll;
        // Relabels the filter from the summary it already has.
        filterView.setTaskSummaryBean(filterView.summary);
        if (filterView.callback != null) {
            filterView.callback.run();
        }
    }

    @Override
    public void onNegativeClick() {
    }

    @Override
    public void onCancel() {
    }
}
