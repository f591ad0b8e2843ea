/*
 * Provides an inbox filter control with two options: show all, or show items that expire soon,
 * with a count. The user picks an option in a radio list dialog. The count comes from a
 * TaskSummaryBean delivered over the event bus while the view is attached. showingMine, set along
 * with the fragment manager, chooses which count is used. setFragmentManager must be called before
 * a tap opens the dialog.
 */
package com.briribex.android.signhere.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentManager;

import com.briribex.android.signhere.R;
import com.briribex.android.signhere.net.responses.TaskSummaryBean;
import com.briribex.android.signhere.utils.eventbus.EventBusUtils;
import com.briribex.android.signhere.utils.eventbus.EventMessage;
import com.briribex.android.signhere.utils.extension.ViewExtensionKt;
import com.briribex.android.signhere.widget.radiobuttonlist.RadioButtonListDialog;
import com.briribex.android.signhere.widget.radiobuttonlist.RadioButtonListItem;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.greenrobot.eventbus.Subscribe;

public class InboxFilterView extends RelativeLayout {

    private AppCompatImageView filterIcon;
    private TextView filterText;
    private FragmentManager fragmentManager;
    /**
     * Null until the first summary event arrives; until then the expiring count shows as "0".
     */
    TaskSummaryBean summary;
    /**
     * Chooses both the label and the item that starts checked in the dialog. It is
     * package-private, so code in this package can read or set it; the shown code only sets it to
     * true.
     */
    boolean showingAll = true;
    private boolean showingMine;
    Runnable callback;

    public InboxFilterView(Context context) {
        super(context);
        initView(context);
    }

    public InboxFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public InboxFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.inbox_filter_view, this);
        filterIcon = findViewById(R.id.filter_icon);
        filterText = findViewById(R.id.filter_text);
        filterText.setText(R.string.show_all);
        showingAll = true;
        ViewExtensionKt.setOnClickListeners(context, (View v) -> {
            if (v.getId() == filterIcon.getId() || v.getId() == filterText.getId()) {
                RadioButtonListItem allItem = new RadioButtonListItem(getContext().getString(R.string.show_all));
                RadioButtonListItem expiredItem = new RadioButtonListItem(getExpiredText());
                List<RadioButtonListItem> items = new ArrayList<>();
                items.add(allItem);
                items.add(expiredItem);
                // The items are ordered all, then expiring, so the checked index is 1 when not
                // showing all and 0 otherwise.
                RadioButtonListDialog dialog = new RadioButtonListDialog(getContext().getString(R.string.filter), items, !showingAll ? 1 : 0);
                // Choices made in the dialog are handled by InboxFilterCallback, which is given
                // this view.
                dialog.setListener(new InboxFilterCallback(this));
                dialog.show(fragmentManager, "RadioButtonListDialog");
            }
            return Unit.INSTANCE;
        }, filterIcon, filterText);
    }

    private String getExpiredText() {
        String count = "0";
        if (null != summary) {
            // showingMine picks the current user's expiring count or the count for others.
            count = String.valueOf(showingMine ? summary.getMe_expire_soon() : summary.getOthers_expire_soon());
        }
        return getContext().getString(R.string.show_expired, count);
    }

    final void setTaskSummaryBean(TaskSummaryBean taskSummaryBean) {
        // Events that arrive while the view is not visible are ignored. The old summary and label
        // stay until a later event arrives while it is visible.
        if (getVisibility() == VISIBLE) {
            summary = taskSummaryBean;
            if (showingAll) {
                // 全部
                filterText.setText(R.string.show_all);
            } else {
                // 快过期
                filterText.setText(getExpiredText());
            }
        }
    }

    public boolean isShowingAll() {
        return showingAll;
    }

    public void setFragmentManager(FragmentManager fragmentManager, boolean showingMine) {
        this.fragmentManager = fragmentManager;
        this.showingMine = showingMine;
    }

    /**
     * Registering on attach and unregistering on detach means events are only received while the
     * view is in a window.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBusUtils.getInstance().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBusUtils.getInstance().unregister(this);

    }

    @Subscribe
    public void onMessageEvent(EventMessage event) {
        // Only this key is handled, and its data is cast to TaskSummaryBean, so posts with this
        // key must carry one.
        if (TextUtils.equals("Inbox home page data refresh to get outline parameters", event.getKey())) {
            setTaskSummaryBean((TaskSummaryBean) event.getData());
        }
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }
}
