/*
 * Builds a toolbar in code with two modes. In Normal it shows a back button, a title, an edit
 * button and an action text. In Edit it shows a back button, a count title built from a format
 * string, and a check-all button. Each constructor must call readAttributes, then buildViews, then
 * bindClicks: buildViews needs the attribute values, and bindClicks needs the views and the
 * context that buildViews stores. setEditMode is the one place that switches the visible buttons,
 * rewrites the title and reports the mode change. The check-all flag only changes while in Edit
 * mode.
 */
package com.briribex.android.signhere.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.briribex.android.signhere.R;
import com.briribex.android.signhere.utils.extension.ViewExtensionKt;

import kotlin.Unit;

public class CameraEditToolbar extends RelativeLayout {
    private ImageView backButton;
    private ImageView checkAllButton;
    private ImageView editButton;
    private TextView titleView;
    private TextView actionView;
    
    private String normalTitle;
    /**
     * A format string with one argument that receives the selected count through String.format.
     * For example, a format such as "%d selected" with a count of 3 gives "3 selected".
     */
    private String editTitleFormat;
    private String actionLabel;

    private float titleTextSize;
    private float actionTextSize;
    private boolean startInEditMode;
    /**
     * Only meaningful in Edit mode. Every setEditMode call resets it to false, and
     * enableAllChecked and disableAllChecked change it only while in Edit mode.
     */
    private boolean allChecked;

    private ToolbarCallback callback;
    private Mode mode;
    /**
     * Stored by buildViews and passed to the click helper in bindClicks, so bindClicks must come
     * after buildViews.
     */
    private Context context;

    public enum Mode {
        Normal, Edit
    }

    public interface ToolbarCallback {
        void onEditModeChanged(boolean isEditMode);
        void onCheckAllChanged(boolean allChecked);
        void onBackClicked();
        void onActionClicked();
    }

    public CameraEditToolbar(Context context) {
        super(context);
        readAttributes(null);
        buildViews(context);
        bindClicks();
    }

    public CameraEditToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        buildViews(context);
        bindClicks();
    }

    public CameraEditToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
        buildViews(context);
        bindClicks();
    }
    
    /**
     * getDimension returns pixels as a float and the cast truncates it; for example, 12.75 becomes
     * 12.
     */
    private int toPixels(int dimenRes) {
        return (int) getResources().getDimension(dimenRes);
    }
    
    private void readAttributes(AttributeSet attrs) {
        // obtainStyledAttributes also accepts a null AttributeSet, so the code-only constructor
        // still gets the default values below.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CameraEditToolbar);
        // The indexes are positions in the CameraEditToolbar styleable array. Index 4 is the
        // normal title, 0 the edit format and 3 the action label.
        normalTitle = a.getString(4);
        editTitleFormat = a.getString(0);
        actionLabel = a.getString(3);
        // Falls back to the default text size of a plain TextView when the attribute is unset.
        float defaultTextSize = new TextView(getContext()).getTextSize();
        titleTextSize = a.getDimension(5, defaultTextSize);
        actionTextSize = a.getDimension(2, defaultTextSize);
        startInEditMode = a.getBoolean(1, false);
        a.recycle();
    }

    private void bindClicks() {
        // One listener handles four views. In Edit mode, Back leaves Edit mode instead of
        // reporting back. Edit acts only in Normal mode and check-all acts only in Edit mode. The
        // last branch is reached only by actionView.
        ViewExtensionKt.setOnClickListeners(context, v -> {
            if (v.getId() == backButton.getId()) {
                if (mode == Mode.Edit) {
                    setEditMode(false);
                } else {
                    if (callback != null) {
                        callback.onBackClicked();
                    }
                }
            } else if (v.getId() == editButton.getId()) {
                if (mode == Mode.Normal) {
                    setEditMode(true);
                }
            } else if (v.getId() == checkAllButton.getId()) {
                if (mode == Mode.Edit) {
                    // The flag is flipped before the callback runs, so onCheckAllChanged receives
                    // the new value.
                    if (allChecked) {
                        disableAllChecked();
                    } else {
                        enableAllChecked();
                    }
                    if (callback != null) {
                        callback.onCheckAllChanged(allChecked);
                    }
                }
            } else {
                if (callback != null) {
                    callback.onActionClicked();
                }
            }
            return Unit.INSTANCE;
        }, backButton, editButton, checkAllButton, actionView);
    }

    private void buildViews(Context context) {
        this.context = context;
        // The starting mode is chosen before any view exists. Entering Edit mode itself is delayed
        // to the end of the method, because setEditMode touches every view.
        mode = startInEditMode ? Mode.Edit : Mode.Normal;
        // 返回按鈕
        backButton = new ImageView(context);
        backButton.setId(View.generateViewId());
        backButton.setPadding(toPixels(2131165849), toPixels(2131165849), toPixels(2131165849), toPixels(2131165849));
        backButton.setImageResource(2131231104);
        // 返回按鈕佈局置左並垂直置中
        LayoutParams backParams = new LayoutParams(toPixels(2131167609), toPixels(2131167609));
        // LEFT and START are both set so the position also holds in right-to-left layouts.
        backParams.addRule(ALIGN_PARENT_LEFT, TRUE);
        backParams.addRule(ALIGN_PARENT_START, TRUE);
        backParams.addRule(CENTER_VERTICAL);
        addView(backButton, backParams);

        // 勾選按鈕
        checkAllButton = new ImageView(context);
        checkAllButton.setId(View.generateViewId());
        checkAllButton.setPadding(toPixels(2131165849), toPixels(2131165849), toPixels(2131165849), toPixels(2131165849));
        checkAllButton.setImageResource(2131231201);
        // 勾選按鈕佈局置右並垂直置中
        LayoutParams checkAllParams = new LayoutParams(toPixels(2131167609), toPixels(2131167609));
        checkAllParams.rightMargin = toPixels(2131165849);
        checkAllParams.addRule(ALIGN_PARENT_RIGHT, TRUE);
        checkAllParams.addRule(ALIGN_PARENT_END, TRUE);
        checkAllParams.addRule(CENTER_VERTICAL);
        addView(checkAllButton, checkAllParams);
        // Starts hidden; only setEditMode(true) shows it.
        checkAllButton.setVisibility(GONE); // 預設不顯示勾選全部

        // 動作按鈕文字
        actionView = new TextView(context);
        actionView.setId(View.generateViewId());
        actionView.setPadding(toPixels(2131165849), 0, toPixels(2131165849), 0);
        actionView.setTextColor(ContextCompat.getColor(context, 2131099697));
        // actionTextSize is already in pixels from getDimension, so COMPLEX_UNIT_PX keeps it from
        // being scaled twice.
        actionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, actionTextSize);
        actionView.setGravity(Gravity.CENTER_VERTICAL);
        actionView.setText(actionLabel);
        // 文字佈局置右
        LayoutParams actionParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        actionParams.addRule(ALIGN_PARENT_RIGHT, TRUE);
        actionParams.addRule(ALIGN_PARENT_END, TRUE);
        addView(actionView, actionParams);

        // 編輯按鈕
        editButton = new ImageView(context);
        editButton.setId(View.generateViewId());
        editButton.setPadding(toPixels(2131165849), toPixels(2131165849), toPixels(2131165849), toPixels(2131165849));
        editButton.setImageResource(2131231142);
        // 編輯按鈕放在文字佈局左側
        LayoutParams editParams = new LayoutParams(toPixels(2131167609), toPixels(2131167609));
        // The edit button sits to the left of the action text, so both share the right side in
        // Normal mode.
        editParams.addRule(LEFT_OF, actionView.getId());
        editParams.addRule(CENTER_VERTICAL);
        addView(editButton, editParams);

        // 標題
        titleView = new TextView(context);
        titleView.setId(View.generateViewId());
        titleView.setPadding(toPixels(2131165849), 0, toPixels(2131165849), 0);
        titleView.setTextColor(ContextCompat.getColor(context, 2131099697));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setText(normalTitle);
        // 標題放在返回按鈕右側、編輯與勾選按鈕左側
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(CENTER_VERTICAL);
        titleParams.addRule(RIGHT_OF, backButton.getId());
        // LEFT_OF holds one anchor: the edit button here; setEditMode switches it to check all
        // in edit mode.
        titleParams.addRule(LEFT_OF, editButton.getId());
        addView(titleView, titleParams);
        if (mode == Mode.Edit) {
            // This runs inside the constructor, before setCallback can be called. The callback is
            // still null here, so starting in Edit mode reports nothing.
            setEditMode(true);
        }
    }

    // 勾選全部
    public void enableAllChecked() {
        // Does nothing in Normal mode, so the flag cannot become true outside Edit mode.
        if (mode == Mode.Edit) {
            allChecked = true;
            checkAllButton.setImageResource(2131231200);
        }
    }

    // 取消勾選全部
    public void disableAllChecked() {
        if (mode == Mode.Edit) {
            allChecked = false;
            checkAllButton.setImageResource(2131231201);
        }
    }

    // 編輯狀態
    public Mode getMode() {
        // Returns the current mode, which setEditMode keeps in step with the visible buttons.
        return mode;
    }

    // 變更編輯狀態
    public void setEditMode(boolean isEditMode) {

        // 清除勾選全部狀態
        allChecked = false;
        checkAllButton.setImageResource(2131231201);
        ((LayoutParams) titleView.getLayoutParams()).addRule(LEFT_OF, isEditMode ? checkAllButton.getId() : editButton.getId());
        // 切換狀態與按鈕顯示
        if (isEditMode) {
            mode = Mode.Edit;
            checkAllButton.setVisibility(VISIBLE);
            editButton.setVisibility(GONE);
            actionView.setVisibility(GONE);
            // The title shows a count of 0 until setTitle supplies the real count.
            titleView.setText(String.format(editTitleFormat, 0));
        } else {
            mode = Mode.Normal;
            checkAllButton.setVisibility(GONE);
            editButton.setVisibility(VISIBLE);
            actionView.setVisibility(VISIBLE);
            titleView.setText(normalTitle);
        }
        // 呼叫外部編輯狀態監聽事件
        if (callback != null) {
            // The callback fires even when the mode does not change. For example,
            // setEditMode(false) while already in Normal mode still reports false.
            callback.onEditModeChanged(mode == Mode.Edit);
        }
    }
    
    public void setCallback(ToolbarCallback callback) {
        this.callback = callback;
    }

    /**
     * In Normal mode the count is ignored and the plain title is shown again.
     */
    public void setTitle(int count) {
        if (mode == Mode.Normal) {
            titleView.setText(normalTitle);
        } else {
            titleView.setText(String.format(editTitleFormat, count));
        }
    }
}
