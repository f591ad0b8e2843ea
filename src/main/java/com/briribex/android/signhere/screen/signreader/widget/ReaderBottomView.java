/*
 * Bottom toolbar of the sign reader, a RelativeLayout that inflates its own layout and looks up
 * the tool views on construction. setup must run before the view is attached: it stores the
 * listener and SignHereMode and hides or shows panels for that mode. On attach the view asks
 * SpUtils for the VIP status, toggles the lock icons, and registers one click handler on the tool
 * layouts that the mode allows. The handler forwards taps to the ToolbarActionListener, except
 * that for non-VIP users the two form tools open the purchase screen.
 */
package com.briribex.android.signhere.screen.signreader.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briribex.android.signhere.R;
import com.briribex.android.signhere.base.BaseActivity;
import com.briribex.android.signhere.screen.member.IAPActivity;
import com.briribex.android.signhere.utils.extension.ViewExtensionKt;
import com.briribex.android.signhere.utils.firebase.IAPFirebaseManager;
import com.briribex.android.signhere.utils.sputils.SpUtils;
import com.briribex.android.signhere.widget.SymbolView;
import com.briribex.sdkwrapper.SignHereMode;

import kotlin.Unit;

public class ReaderBottomView extends RelativeLayout {
    /**
     * onAttachedToWindow casts this to BaseActivity, so the view must live in such an activity.
     */
    private Context context;

    /**
     * Stays false until the SpUtils callback answers, so form-tool taps before then open the
     * purchase screen.
     */
    private Boolean isVip = false;

    private RelativeLayout topToolLayout;
    private HorizontalScrollView toolScrollView;
    private RelativeLayout fillToolLayout;
    private RelativeLayout addToolLayout;
    private ImageView addToolIcon;
    private RelativeLayout markToolLayout;
    private RelativeLayout textToolLayout;
    private RelativeLayout formToolLayout;
    private ImageView leftLockIcon;
    private RelativeLayout radioToolLayout;
    private ImageView rightLockIcon;

    private RelativeLayout bottomContainer;

    private SymbolView signerSymbol;
    private TextView signedNumberText;
    private TextView hintText;

    /**
     * Null until setup; while it is null, onAttachedToWindow wires no clicks.
     */
    private SignHereMode signHereMode;

    /**
     * The implementation must also be an Activity, because non-VIP form taps cast the listener to
     * one to launch IAPActivity.
     */
    public interface ToolbarActionListener {
        void onTopToolClicked();

        void onDocumentTabClicked();

        void onSignTabClicked();

        void onFormToolLeftClicked();

        void onFormToolRightClicked();

        void onAddSignatureClicked();

        void onTextToolClicked();
    }

    private ToolbarActionListener listener;

    public ReaderBottomView(Context context) {
        super(context);
        initViews(context);
    }

    public ReaderBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ReaderBottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Shared by all three constructors; the layout is inflated into this view, so each
     * findViewById searches its own children.
     */
    private void initViews(Context context) {
        this.context = context;
        inflate(context, R.layout.fragment_reader, this);

        topToolLayout = (RelativeLayout) findViewById(R.id.toolbar_top_signreader_rl);
        ImageView topToolIcon = (ImageView) findViewById(R.id.toolbar_top_signreader_btn);

        toolScrollView = (HorizontalScrollView) findViewById(R.id.toolbar_children_signreader_sv);
        fillToolLayout = (RelativeLayout) findViewById(R.id.toolbar_fill_signreader_rl);
        ImageView fillToolIcon = (ImageView) findViewById(R.id.toolbar_fill_signreader_btn);
        addToolLayout = (RelativeLayout) findViewById(R.id.toolbar_add_signreader_rl);
        addToolIcon = (ImageView) findViewById(R.id.toolbar_add_signreader_btn);
        markToolLayout = (RelativeLayout) findViewById(R.id.toolbar_mark_signreader_rl);
        ImageView markToolIcon = (ImageView) findViewById(R.id.toolbar_mark_signreader_btn);
        textToolLayout = (RelativeLayout) findViewById(R.id.toolbar_text_signreader_rl);
        ImageView textToolIcon = (ImageView) findViewById(R.id.toolbar_text_signreader_btn);
        formToolLayout = (RelativeLayout) findViewById(R.id.toolbar_form_signreader_rl);
        ImageView formLeftIcon = (ImageView) findViewById(R.id.toolbar_form_signreader_btn);
        leftLockIcon = (ImageView) findViewById(R.id.toolbar_form_signreader_iv);
        radioToolLayout = (RelativeLayout) findViewById(R.id.toolbar_radio_signreader_rl);
        ImageView formRightIcon = (ImageView) findViewById(R.id.toolbar_radio_signreader_btn);
        rightLockIcon = (ImageView) findViewById(R.id.toolbar_radio_signreader_iv);

        signerSymbol = findViewById(R.id.signer_symbol_signreader_sv);
        signedNumberText = findViewById(R.id.signed_tv);
        hintText = findViewById(R.id.unsigned_hint_signreader_tv);
        bottomContainer = findViewById(R.id.panel_signreader_rl);
    }

    /**
     * Puts one shared handler on the given views and dispatches by view id; other ids do nothing.
     * listener is used without a null check, so setup must have received one.
     */
    private void setEnableFormToolWidget(View ...views) {
        ViewExtensionKt.setOnClickListeners(context, v -> {
            IAPFirebaseManager.IapOpenMode whichOpen = null;
            switch (v.getId()) {
                case R.id.toolbar_top_signreader_rl:
                    listener.onTopToolClicked();
                    break;
                case R.id.toolbar_add_signreader_rl:
                    listener.onAddSignatureClicked();
                    break;
                case R.id.toolbar_text_signreader_rl:
                    listener.onTextToolClicked();
                    break;
                case R.id.toolbar_form_signreader_rl:
                    if (isVip) {
                        listener.onFormToolLeftClicked();
                    } else {
                        // whichOpen stays null for other modes, such as GUEST_SIGN, and is then
                        // passed to the launcher as null.
                        if (SignHereMode.CREATE_FORM == signHereMode) {
                            whichOpen = IAPFirebaseManager.IapOpenMode.READER_CREATE_FORM_TOOLS_CB;
                        } else if (SignHereMode.SELF_SIGN == signHereMode) {
                            whichOpen = IAPFirebaseManager.IapOpenMode.READER_SELF_SIGN_TOOLS_CB;
                        }
                        IAPActivity.Launcher.launch((Activity) listener, whichOpen);
                    }
                    break;
                case R.id.toolbar_radio_signreader_rl:
                    if (isVip) {
                        listener.onFormToolRightClicked();
                    } else {
                        if (SignHereMode.CREATE_FORM == signHereMode) {
                            whichOpen = IAPFirebaseManager.IapOpenMode.READER_CREATE_FORM_TOOLS_RB;
                        } else if (SignHereMode.SELF_SIGN == signHereMode) {
                            whichOpen = IAPFirebaseManager.IapOpenMode.READER_SELF_SIGN_TOOLS_RB;
                        }
                        IAPActivity.Launcher.launch((Activity) listener, whichOpen);
                    }
                    break;
                case R.id.toolbar_mark_signreader_rl:
                    listener.onDocumentTabClicked();
                    break;
                case R.id.toolbar_fill_signreader_rl:
                    listener.onSignTabClicked();
                    break;
            }
            return Unit.INSTANCE;
        }, views);
    }

    /**
     * mode must be non-null, since switching on a null enum throws NullPointerException.
     * SELF_SIGN, GUEST_SIGN and CREATE_FORM keep the layout defaults; FILL_FORM hides the tool
     * strip and shows the bottom panel; READ_ONLY hides the strip and fills and shows the panel
     * only when isUnfinished.
     */
    public void setup(ToolbarActionListener listener, SignHereMode mode, boolean isUnfinished, boolean isFinished, boolean isFinish) {
        this.listener = listener;
        this.signHereMode = mode;
        switch (mode) {
            case SELF_SIGN:
            case GUEST_SIGN:
                break;
            case FILL_FORM:
                toolScrollView.setVisibility(GONE);
                bottomContainer.setVisibility(VISIBLE);
                break;
            case CREATE_FORM:
                break;
            case READ_ONLY:
                toolScrollView.setVisibility(GONE);
                if (isUnfinished) {
                    // Gives my_finished only when isFinish is true and isFinished is false; for
                    // example, isFinish=false gives sign_now whatever isFinished is.
                    hintText.setText(!isFinish || isFinished ? R.string.sign_now : R.string.document_my_signature_my_finished);
                    // Cleared so that a count set earlier through setSignedNumber does not stay on
                    // the panel.
                    signedNumberText.setText("");
                    bottomContainer.setVisibility(VISIBLE);
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.signer_self_sign_sv);
                    signerSymbol.setBitmap(bitmap);
                }
                break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The callback may answer after the handlers below are registered; the handler reads isVip
        // at tap time, so it always uses the latest answer.
        SpUtils.getInstance().isDottedSignVip((BaseActivity) context, isVip -> {
            this.isVip = isVip;
            rightLockIcon.setVisibility(isVip ? View.GONE : View.VISIBLE);
            leftLockIcon.setVisibility(isVip ? View.GONE : View.VISIBLE);
            return Unit.INSTANCE;
        });

        if (signHereMode == null) {
            return;
        }
        // SELF_SIGN, CREATE_FORM and GUEST_SIGN enable all seven tool layouts, and the last two
        // also swap the add icon; FILL_FORM and READ_ONLY enable only the top tool.
        switch (signHereMode) {
            case SELF_SIGN:
                setEnableFormToolWidget(fillToolLayout, addToolLayout, markToolLayout, textToolLayout, formToolLayout, radioToolLayout, topToolLayout);
                break;
            case CREATE_FORM:
                addToolIcon.setImageResource(R.drawable.btn_toolbar_add_pdf);
                setEnableFormToolWidget(fillToolLayout, addToolLayout, markToolLayout, textToolLayout, formToolLayout, radioToolLayout, topToolLayout);
                break;
            case FILL_FORM:
                setEnableFormToolWidget(topToolLayout);
                break;
            case READ_ONLY:
                setEnableFormToolWidget(topToolLayout);
                break;
            case GUEST_SIGN:
                addToolIcon.setImageResource(R.drawable.btn_toolbar_add_pdf);
                setEnableFormToolWidget(fillToolLayout, addToolLayout, markToolLayout, textToolLayout, formToolLayout, radioToolLayout, topToolLayout);
                break;
        }
    }

    /**
     * Set as given; setup's READ_ONLY branch blanks it.
     */
    public void setSignedNumber(String number) {
        signedNumberText.setText(number);
    }

    public void setSignerColor(int color) {
        signerSymbol.setBgColor(color);
    }
}
