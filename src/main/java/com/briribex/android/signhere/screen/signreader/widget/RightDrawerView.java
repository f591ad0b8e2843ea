/*
 * Right-hand drawer that lists page thumbnails of the open PDF and moves the reader to a tapped
 * page. bindReader and setSignHereMode must be called before the view is attached, because
 * onAttachedToWindow builds the OverViewRecyclerViewAdapter once, only when a document is bound,
 * and passes it the mode at that moment. A dialog switches between all pages and the user's own
 * pages; the choice is logged and applied by applyCheckMode, which also restores the saved format
 * on every attach. Page taps come back through onPageClick, which moves the reader and closes the
 * drawer.
 */
package com.briribex.android.signhere.screen.signreader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.briribex.android.signhere.R;
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity;
import com.briribex.android.signhere.screen.signreader.adapter.OverViewRecyclerViewAdapter;
import com.briribex.android.signhere.utils.extension.ViewExtensionKt;
import com.briribex.android.signhere.utils.firebase.FirebaseEventNames;
import com.briribex.android.signhere.utils.firebase.FirebaseEventUtils;
import com.briribex.android.signhere.utils.sputils.SpUtils;
import com.briribex.android.signhere.widget.OverviewCheckDialogFragment;
import com.briribex.android.signhere.widget.SpacesItemDecoration;
import com.briribex.kmpdfkit.document.KMPDFDocument;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;
import com.briribex.kmpdfreader.reader.ReaderView;
import com.briribex.sdkwrapper.PageWidgetInfo;
import com.briribex.sdkwrapper.SignHereMode;

import java.util.List;

import kotlin.Unit;

public class RightDrawerView extends RelativeLayout
        implements OverViewRecyclerViewAdapter.PageClickListener {
    private Context context;
    private KMPDFReaderView pdfReaderView;
    private KMPDFDocument pdfDocument;

    private TextView emptyView;
    private ImageView checkButtonIcon;
    private TextView modeToggleText;
    private RecyclerView recyclerView;

    private OverViewRecyclerViewAdapter overviewAdapter;

    private DrawerLayout drawerLayout;

    /**
     * Set only by applyCheckMode; true while mode 0, all pages, is active.
     */
    private boolean isAllPagesMode = false;

    /**
     * Created on first use and then reused, so its listener is attached only once.
     */
    private OverviewCheckDialogFragment checkDialog;
    private SignHereMode signHereMode;
    public RightDrawerView(Context context) {
        super(context);
        initViews(context);
    }

    public RightDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public RightDrawerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        inflate(context, R.layout.fragment_right_drawer, this);
        emptyView = findViewById(R.id.page_empty_tv);
        checkButtonIcon = findViewById(R.id.overview_check_button_iv);
        modeToggleText = findViewById(R.id.overview_check_button_tv);
        recyclerView = findViewById(R.id.pageview_rv);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(recyclerView.getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        int space = (int) getResources().getDimension(R.dimen.dimen_12dp);
        recyclerView.addItemDecoration(new SpacesItemDecoration(0, 0, space, space));

        // The icon and its label both open the same dialog.
        ViewExtensionKt.setOnClickListeners(context, v -> {
            switch (v.getId()) {
                case R.id.overview_check_button_iv:
                case R.id.overview_check_button_tv:
                    showCheckDialog();
                    break;
            }
            return Unit.INSTANCE;
        }, checkButtonIcon, modeToggleText);
    }

    /**
     * Mode 0 shows all pages and any other value shows only the user's pages; for example, 1 gives
     * isAllPagesMode false, the show_my_pages label and applyFilter(true). The label changes even
     * without an adapter, but filtering and the empty state wait for one.
     */
    private void applyCheckMode(int mode) {
        isAllPagesMode = mode == 0;
        modeToggleText.setText(isAllPagesMode ? R.string.tool_show_all_pages : R.string.tool_show_my_pages);
        if (overviewAdapter != null) {
            overviewAdapter.applyFilter(!isAllPagesMode);
            overviewAdapter.notifyDataSetChanged();
            // An empty result, such as "my pages" with no own pages, swaps the list for emptyView.
            boolean isEmpty = overviewAdapter.getItemCount() == 0;
            emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }
    }

    private void showCheckDialog() {
        if (checkDialog == null) {
            checkDialog = new OverviewCheckDialogFragment();
            checkDialog.setListener(new OverviewCheckDialogFragment.OnOptionListener() {
                @Override
                public void onConfirm(int mode) {
                    // signHereMode is read when the user confirms, so a later setSignHereMode
                    // still picks the event; READ_ONLY and GUEST_SIGN log nothing.
                    if (mode == 0) {
                        if (signHereMode == SignHereMode.SELF_SIGN) {
                            FirebaseEventUtils.getInstance().logAnalyticsEvent(FirebaseEventNames.OVERVIEW_ALL_PAGES_SELF_SIGN);
                        } else if (signHereMode == SignHereMode.CREATE_FORM) {
                            FirebaseEventUtils.getInstance().logAnalyticsEvent(FirebaseEventNames.OVERVIEW_ALL_PAGES_CREATE_FORM);
                        } else if (signHereMode == SignHereMode.FILL_FORM) {
                            FirebaseEventUtils.getInstance().logAnalyticsEvent(FirebaseEventNames.OVERVIEW_ALL_PAGES_FILL_FORM);
                        }
                    } else {
                        if (signHereMode == SignHereMode.SELF_SIGN) {
                            FirebaseEventUtils.getInstance().logAnalyticsEvent(FirebaseEventNames.OVERVIEW_MY_PAGES_SELF_SIGN);
                        } else if (signHereMode == SignHereMode.CREATE_FORM) {
                            FirebaseEventUtils.getInstance().logAnalyticsEvent(FirebaseEventNames.OVERVIEW_MY_PAGES_CREATE_FORM);
                        } else if (signHereMode == SignHereMode.FILL_FORM) {
                            FirebaseEventUtils.getInstance().logAnalyticsEvent(FirebaseEventNames.OVERVIEW_MY_PAGES_FILL_FORM);
                        }
                    }
                    applyCheckMode(mode);
                }

                @Override
                public void onCancel() {

                }
            });
        }
        // Requires the context to be a SignReaderActivity to get its fragment manager.
        checkDialog.show(((SignReaderActivity) context).getSupportFragmentManager(), "OverviewCheckDialogFragment");
    }

    @Override
    public void onPageClick(int pageIndex) {
        // Each target is checked separately, so the drawer still closes when no reader is bound,
        // and the reverse.
        if (pdfReaderView != null) {
            pdfReaderView.setDisplayPageIndex(pageIndex);
        }

        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
    }

    /**
     * Stores references only; the adapter is built from pdfDocument on the next attach.
     */
    public void bindReader(DrawerLayout drawerLayout, KMPDFReaderView readerView, KMPDFDocument pdfDocument) {
        this.pdfReaderView = readerView;
        this.pdfDocument = pdfDocument;
        this.drawerLayout = drawerLayout;
    }

    public void showDrawer() {
        // Highlights and scrolls to the reader's current page; without a reader or adapter the
        // drawer opens at its previous scroll.
        if (pdfReaderView != null && overviewAdapter != null) {
            overviewAdapter.setSelectedPage(pdfReaderView.getPageNum());
            recyclerView.scrollToPosition(pdfReaderView.getPageNum());
        }
        if (drawerLayout != null) {
            drawerLayout.openDrawer(Gravity.RIGHT);
        }
    }

    public void setWidgetInfos(List<PageWidgetInfo> infos) {
        // Ignored until the adapter exists, that is, before the first attach with a bound
        // document.
        if (overviewAdapter != null) {
            overviewAdapter.setPages(infos);
            boolean isEmpty = overviewAdapter.getItemCount() == 0;
            emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Built at most once, so a later bindReader with another document does not replace it.
        if (pdfDocument != null && overviewAdapter == null) {
            overviewAdapter = new OverViewRecyclerViewAdapter(pdfDocument);
            overviewAdapter.setPageClickListener(this);
            overviewAdapter.setMode(signHereMode);
            recyclerView.setAdapter(overviewAdapter);
        }

        if (overviewAdapter != null) {
            boolean isEmpty = overviewAdapter.getItemCount() == 0;
            emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }

        // Restores the saved filter on each attach and refreshes the empty state again after
        // filtering.
        applyCheckMode(SpUtils.getInstance().getOverviewFormat());
    }

    /**
     * Reaches the adapter only if set before the first attach; after that it affects only the
     * analytics event chosen in showCheckDialog.
     */
    public void setSignHereMode(SignHereMode signHereMode) {
        this.signHereMode = signHereMode;
    }
}
