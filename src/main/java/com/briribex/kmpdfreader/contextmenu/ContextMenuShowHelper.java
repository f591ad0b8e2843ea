/*
 * Shows a single popup context menu above a tapped annotation, a text selection or a long-press
 * point on a PDF page view. The annotation overload picks a layout builder by annotation type, and
 * by widget subtype for form widgets; the type overload handles the selection and long-press
 * menus. Both overloads then dismiss any previous popup, create a new non-focusable window and
 * place it centred above the target rect. Each builder wires its buttons through
 * invokeOnClickListener to page-view actions: deleting the annotation, marking up selected text,
 * or creating a freetext annotation from clipboard text or an empty input box. The popupWindow
 * field is shared by all of them, so only the most recent menu is tracked.
 */
package com.briribex.kmpdfreader.contextmenu;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFFreetextAnnotation;
import com.briribex.kmpdfkit.annotation.KMTextAttribute;
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget;
import com.briribex.kmpdfkit.document.KMPDFDocument;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.R;
import com.briribex.kmpdfreader.attribute.KMAnnotAttribute;
import com.briribex.kmpdfreader.attribute.KMReaderAttribute;
import com.briribex.kmpdfreader.proxy.BaseAnnotImpl;
import com.briribex.kmpdfreader.proxy.KMPDFFreetextAnnotImpl;
import com.briribex.kmpdfreader.reader.IPDFErrorMessageCallback;
import com.briribex.kmpdfreader.reader.KMPDFPageView;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;
import com.briribex.kmpdfreader.utils.KMScreenUtils;
import com.briribex.kmpdfreader.utils.KMTextUtils;

public class ContextMenuShowHelper implements IKMContextMenuShowListener {
    private static final String TAG = ContextMenuShowHelper.class.getSimpleName();

    /**
     * Vertical gap in pixels (20dp converted for the device density) left between the top of the
     * target rect and the bottom of the menu.
     */
    private float TOUCHBOUNDS;
    /**
     * Replaced every time a menu is shown. Click listeners read this field when the click happens
     * rather than when the view is built, so they dismiss whichever window is current.
     */
    protected PopupWindow popupWindow;
    protected KMPDFReaderView readerView;
    protected Context context;

    /**
     * The reader view supplies the context, the zoom scale used for positioning, and the document
     * and attributes used by the long-press actions.
     */
    public ContextMenuShowHelper(KMPDFReaderView readerView) {
        this.readerView = readerView;
        this.context = readerView.getContext();
        TOUCHBOUNDS = KMScreenUtils.dp2px(readerView.getContext(), 20);
    }

    /**
     * Returns without touching the open popup when the page view or proxy is null or the
     * annotation is missing or invalid. Types with no builder, widget subtypes not listed, and
     * sound annotations all leave contentView null. In those cases the previous popup is still
     * closed but no new one appears.
     */
    @Override
    public void showContextMenu(KMPDFPageView pageView,
                                BaseAnnotImpl annotImpl,
                                RectF contextMenuShowRect) {

        if (pageView == null || annotImpl == null) return;

        KMPDFAnnotation annotation = annotImpl.onGetAnnotation();
        if (annotation == null || !annotation.isValid()) return;

        View contentView = null;
        LayoutInflater inflater = LayoutInflater.from(context);

        switch (annotation.getType()) {
            case SQUARE:
            case CIRCLE:
            case LINE: contentView = getShapeContentView(pageView, annotImpl, inflater); break;
            case UNDERLINE:
            case STRIKEOUT:
            case HIGHLIGHT:
            case SQUIGGLY: contentView = getMarkupContentView(pageView, annotImpl, inflater); break;
            case INK: contentView = getInkContentView(pageView, annotImpl, inflater); break;
            case FREETEXT: contentView = getFreetextContentView(pageView, annotImpl, inflater); break;
            case STAMP: contentView = getStampContentView(pageView, annotImpl, inflater); break;
            case SOUND: contentView = getSoundContentView(pageView, annotImpl, inflater); break;
            case LINK: contentView = getLinkContentView(pageView, annotImpl, inflater); break;
            case TEXT: contentView = getNoteContentView(pageView, annotImpl, inflater); break;
            case WIDGET:
                // A WIDGET-typed annotation that is not a KMPDFWidget object gets no menu.
                if (annotation instanceof KMPDFWidget) {
                    switch (((KMPDFWidget)annotation).getWidgetType()) {
                        case PSO_Widget_CheckBox: contentView = getCheckboxContentView(pageView, annotImpl, inflater); break;
                        case PSO_Widget_ComboBox: contentView = getComboboxContentView(pageView, annotImpl, inflater); break;
                        case PSO_Widget_SignatureFields: contentView = getSignatureContentView(pageView, annotImpl, inflater); break;
                        case PSO_Widget_TextField: contentView = getTextfieldContentView(pageView, annotImpl, inflater); break;
                        case PSO_Widget_RadioButton: contentView = getRadiobuttonContentView(pageView, annotImpl, inflater); break;
                        case PSO_Widget_ListBox: contentView = getListboxContentView(pageView, annotImpl, inflater); break;
                        case PSO_Widget_PushButton: contentView = getPushbuttonContentView(pageView, annotImpl, inflater); break;
                        default: break;
                    }
                }
                break;
            default: contentView = null; break;
        }

        // This runs even when contentView is null, so selecting an annotation without a menu
        // closes any menu left over from an earlier selection.
        if (popupWindow != null) {
            if (popupWindow.isShowing()) popupWindow.dismiss();
        }

        if (contentView != null) {
            // The constructor's focusable flag is overridden just below by setFocusable(false).
            // With outside touches also disabled, the window closes through dismissContextMenu, a
            // newer menu or a button action rather than through a tap elsewhere.
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setElevation(context.getResources().getDimension(R.dimen.reader_context_menu_window_elevation));
            popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(false);

            Point point = calculateContextMenuShowPosition(pageView, contentView, contextMenuShowRect);
            // Coordinates are relative to the window holding pageView. If the page view has been
            // detached, the new window is kept in the field but never shown, so isShowing stays
            // false.
            if (pageView.isAttachedToWindow()) popupWindow.showAtLocation(pageView, Gravity.TOP | Gravity.LEFT, point.x, point.y);
        }

    }

    /**
     * The rect serves two purposes: it positions the popup, and for LongPress its top-left corner
     * is the point where a pasted or new freetext annotation is placed. The previous popup is
     * closed even when no content view is produced.
     */
    @Override
    public void showContextMenu(KMPDFPageView pageView,
                                ContextMenuType contextMenuType,
                                RectF contextMenuShowRect) {

        if (pageView == null) return;

        View contentView = null;
        LayoutInflater inflater = LayoutInflater.from(context);
        contentView = getContentViewByType(pageView, contextMenuType, contextMenuShowRect, inflater);

        if (popupWindow != null) {
            if (popupWindow.isShowing()) popupWindow.dismiss();
        }

        if (contentView != null) {
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setElevation(context.getResources().getDimension(R.dimen.reader_context_menu_window_elevation));
            popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(false);

            Point point = calculateContextMenuShowPosition(pageView, contentView, contextMenuShowRect);
            if (pageView.isAttachedToWindow()) popupWindow.showAtLocation(pageView, Gravity.TOP | Gravity.LEFT, point.x, point.y);
        }

    }

    /**
     * Does nothing when no popup has been created yet or the current one is already hidden.
     */
    @Override
    public void dismissContextMenu() {
        if (popupWindow == null) return;
        if (popupWindow.isShowing()) popupWindow.dismiss();
    }

    /**
     * The rect is in unscaled page-view units, so each coordinate is multiplied by the reader
     * scale and offset by the anchor's window position. The menu is centred horizontally on the
     * rect and lifted above it by its own height plus TOUCHBOUNDS. Example: scale 2, rect left 50,
     * top 100, width 40, anchor at window (0, 200), menu 120x60, TOUCHBOUNDS 40. Then x = 100 + 0
     * - 60 + 40 = 80 and y = 200 + 200 - 60 - 40 = 300.
     */
    private Point calculateContextMenuShowPosition(View anchor, View contextMenu, RectF contextMenuShowRect) {

        // The same scale is applied whichever page view is the anchor.
        float scale = readerView.getPDFScale(0);

        //顯示在視窗的位置
        int[] location = new int[2];
        anchor.getLocationInWindow(location);

        // The popup has not been laid out yet, so an unconstrained measure gives the menu's
        // natural wrap-content size. The centring and lifting need that size before the window is
        // shown.
        contextMenu.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int contentW = contextMenu.getMeasuredWidth();
        int contentH = contextMenu.getMeasuredHeight();
        float rectW = contextMenuShowRect.width() * scale;
        Point point = new Point();
        // contentW / 2 is integer division, and the final cast truncates the sum toward zero.
        point.x = (int) (contextMenuShowRect.left * scale + location[0] - contentW / 2 + rectW / 2);
        point.y = (int) (contextMenuShowRect.top * scale + location[1] - contentH - TOUCHBOUNDS);
        return point;

    }

    // region Proxy Context Menu
    // KMPDFAnnotation 的 Context Menu
    protected View getShapeContentView(final KMPDFPageView pageView,
                                       final BaseAnnotImpl annotImpl,
                                       LayoutInflater inflater) {
        // Menu with a single delete button. The listener dismisses through the popupWindow field,
        // which is assigned only after this view is returned, so at click time it refers to the
        // window showing this view.
        View contentView = inflater.inflate(R.layout.km_default_annot_menu_layout, null);
        invokeOnClickListener(contentView, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageView.deleteAnnotation(annotImpl);
                popupWindow.dismiss();
            }
        }, R.id.delete);
        return contentView;
    }

    /**
     * Edit opens the page view's text input box for this annotation and closes the menu through
     * the null-checked dismissContextMenu. Delete removes the annotation and dismisses the field
     * directly.
     */
    protected View getFreetextContentView(final KMPDFPageView pageView,
                                          final BaseAnnotImpl annotImpl,
                                          LayoutInflater inflater) {
        View contentView = inflater.inflate(R.layout.km_freetext_annot_menu_layout, null);
        invokeOnClickListener(contentView, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int id = view.getId();

                if (id == R.id.edit) {
                    pageView.createInputBox(annotImpl);
                    dismissContextMenu();
                } else if (id == R.id.delete) {
                    pageView.deleteAnnotation(annotImpl);
                    popupWindow.dismiss();
                }

            }
        }, R.id.edit, R.id.delete);
        return contentView;
    }

    /**
     * Text markup annotations (underline, strikeout, highlight, squiggly) get the same delete-only
     * default layout as shapes.
     */
    protected View getMarkupContentView(final KMPDFPageView pageView,
                                        final BaseAnnotImpl annotImpl,
                                        LayoutInflater inflater) {
        View contentView = inflater.inflate(R.layout.km_default_annot_menu_layout, null);
        invokeOnClickListener(contentView, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageView.deleteAnnotation(annotImpl);
                popupWindow.dismiss();
            }
        }, R.id.delete);
        return contentView;
    }

    /**
     * Ink annotations get the delete-only default layout.
     */
    protected View getInkContentView(final KMPDFPageView pageView,
                                     final BaseAnnotImpl annotImpl,
                                     LayoutInflater inflater) {
        View contentView = inflater.inflate(R.layout.km_default_annot_menu_layout, null);
        invokeOnClickListener(contentView, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageView.deleteAnnotation(annotImpl);
                popupWindow.dismiss();
            }
        }, R.id.delete);
        return contentView;
    }

    /**
     * Stamps get the delete-only default layout.
     */
    protected View getStampContentView(final KMPDFPageView pageView,
                                       final BaseAnnotImpl annotImpl,
                                       LayoutInflater inflater) {
        View contentView = inflater.inflate(R.layout.km_default_annot_menu_layout, null);
        invokeOnClickListener(contentView, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageView.deleteAnnotation(annotImpl);
                popupWindow.dismiss();
            }
        }, R.id.delete);
        return contentView;
    }

    /**
     * Returning null makes showContextMenu close any previous popup and show nothing for sound
     * annotations.
     */
    protected View getSoundContentView(final KMPDFPageView pageView,
                                       final BaseAnnotImpl annotImpl,
                                       LayoutInflater inflater) {
        // Sound annotation 沒有 Context Menu
        return null;
    }

    /**
     * Links get the delete-only default layout, so the menu removes the link annotation itself.
     */
    protected View getLinkContentView(final KMPDFPageView pageView,
                                      final BaseAnnotImpl annotImpl,
                                      LayoutInflater inflater) {
        View contentView = inflater.inflate(R.layout.km_default_annot_menu_layout, null);
        invokeOnClickListener(contentView, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageView.deleteAnnotation(annotImpl);
                popupWindow.dismiss();
            }
        }, R.id.delete);
        return contentView;
    }

    /**
     * Note annotations (type TEXT) get the delete-only default layout.
     */
    protected View getNoteContentView(final KMPDFPageView pageView,
                                      final BaseAnnotImpl annotImpl,
                                      LayoutInflater inflater) {
        View contentView = inflater.inflate(R.layout.km_default_annot_menu_layout, null);
        invokeOnClickListener(contentView, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageView.deleteAnnotation(annotImpl);
                popupWindow.dismiss();
            }
        }, R.id.delete);
        return contentView;
    }

    // KMPDFWidget 的 Context Menu
    protected View getCheckboxContentView(final KMPDFPageView pageView,
                                          final BaseAnnotImpl annotImpl,
                                          LayoutInflater inflater) {
        // Checkbox widgets get the delete-only default layout. The other widget builders below
        // repeat it unchanged.
        View contentView = inflater.inflate(R.layout.km_default_annot_menu_layout, null);
        invokeOnClickListener(contentView, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageView.deleteAnnotation(annotImpl);
                popupWindow.dismiss();
            }
        }, R.id.delete);
        return contentView;
    }

    protected View getComboboxContentView(final KMPDFPageView pageView,
                                          final BaseAnnotImpl annotImpl,
                                          LayoutInflater inflater) {
        // Combo box widgets: delete only.
        View contentView = inflater.inflate(R.layout.km_default_annot_menu_layout, null);
        invokeOnClickListener(contentView, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageView.deleteAnnotation(annotImpl);
                popupWindow.dismiss();
            }
        }, R.id.delete);
        return contentView;
    }

    protected View getListboxContentView(final KMPDFPageView pageView,
                                         final BaseAnnotImpl annotImpl,
                                         LayoutInflater inflater) {
        // List box widgets: delete only.
        View contentView = inflater.inflate(R.layout.km_default_annot_menu_layout, null);
        invokeOnClickListener(contentView, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageView.deleteAnnotation(annotImpl);
                popupWindow.dismiss();
            }
        }, R.id.delete);
        return contentView;
    }

    protected View getPushbuttonContentView(final KMPDFPageView pageView,
                                            final BaseAnnotImpl annotImpl,
                                            LayoutInflater inflater) {
        // Push button widgets: delete only.
        View contentView = inflater.inflate(R.layout.km_default_annot_menu_layout, null);
        invokeOnClickListener(contentView, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageView.deleteAnnotation(annotImpl);
                popupWindow.dismiss();
            }
        }, R.id.delete);
        return contentView;
    }

    protected View getRadiobuttonContentView(final KMPDFPageView pageView,
                                             final BaseAnnotImpl annotImpl,
                                             LayoutInflater inflater) {
        // Radio button widgets: delete only.
        View contentView = inflater.inflate(R.layout.km_default_annot_menu_layout, null);
        invokeOnClickListener(contentView, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageView.deleteAnnotation(annotImpl);
                popupWindow.dismiss();
            }
        }, R.id.delete);
        return contentView;
    }

    protected View getSignatureContentView(final KMPDFPageView pageView,
                                           final BaseAnnotImpl annotImpl,
                                           LayoutInflater inflater) {
        // Signature field widgets: delete only.
        View contentView = inflater.inflate(R.layout.km_default_annot_menu_layout, null);
        invokeOnClickListener(contentView, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageView.deleteAnnotation(annotImpl);
                popupWindow.dismiss();
            }
        }, R.id.delete);
        return contentView;
    }

    protected View getTextfieldContentView(final KMPDFPageView pageView,
                                           final BaseAnnotImpl annotImpl,
                                           LayoutInflater inflater) {
        // Text field widgets: delete only. There is no edit action here, unlike the freetext menu.
        View contentView = inflater.inflate(R.layout.km_default_annot_menu_layout, null);
        invokeOnClickListener(contentView, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageView.deleteAnnotation(annotImpl);
                popupWindow.dismiss();
            }
        }, R.id.delete);
        return contentView;
    }

    // 長按，或選取文字的 Context Menu
    protected View getContentViewByType(final KMPDFPageView pageView,
                                        ContextMenuType contextMenuType,
                                        RectF contextMenuShowRect,
                                        LayoutInflater inflater) {
        // For LongPress the rect's top-left becomes the press point, in the same unscaled units
        // that the position calculation multiplies by the reader scale. Any other type leaves the
        // result null.
        View contentView = null;

        switch (contextMenuType) {

            case SelectText: {
                contentView = getSelectTextContentView(pageView, inflater);
            } break;

            case LongPress: {
                contentView = getLongPressContentView(pageView, new PointF(contextMenuShowRect.left, contextMenuShowRect.top), inflater);
            } break;

        }

        return contentView;
    }

    protected View getSelectTextContentView(final KMPDFPageView pageView,
                                            LayoutInflater inflater) {
        // The five buttons map one to one onto SelectFuncType values handed to the page view. The
        // listener does not dismiss the popup itself.
        View contentView = inflater.inflate(R.layout.km_select_text_menu_layout, null);
        invokeOnClickListener(contentView, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pageView == null) return;

                final int id = view.getId();
                if (id == R.id.highlight) pageView.operateSelections(KMPDFPageView.SelectFuncType.HIGHLIGHT);
                else if (id == R.id.underline) pageView.operateSelections(KMPDFPageView.SelectFuncType.UNDERLINE);
                else if (id == R.id.strikeout) pageView.operateSelections(KMPDFPageView.SelectFuncType.STRIKEOUT);
                else if (id == R.id.squiggly) pageView.operateSelections(KMPDFPageView.SelectFuncType.SQUIGGLY);
                else if (id == R.id.copy) pageView.operateSelections(KMPDFPageView.SelectFuncType.COPY);
            }
        }, R.id.highlight, R.id.underline, R.id.strikeout, R.id.squiggly, R.id.copy);
        return contentView;
    }

    protected View getLongPressContentView(final KMPDFPageView pageView, final PointF pointF,
                                           LayoutInflater inflater) {
        // Both actions create a FREETEXT annotation at the press point, styled with the reader's
        // default freetext attributes. Paste fills it with clipboard text and sizes it to that
        // text; freetext leaves it empty and opens an input box. Any missing document, page or
        // attribute object ends the click silently and leaves the menu open.
        View contentView = inflater.inflate(R.layout.km_long_press_menu_layout, null);
        invokeOnClickListener(contentView, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pageView == null || readerView == null) return;

                final KMPDFDocument doc = readerView.getKmpdfDocument();
                if (doc == null) return;

                final KMPDFPage page = doc.pageAtIndex(pageView.getPageNum());
                if (page == null) return;

                KMReaderAttribute readerAttribute = readerView.getReaderAttribute();
                if (readerAttribute == null) return;

                KMAnnotAttribute annotAttribute = readerAttribute.getAnnotAttribute();
                if (annotAttribute == null) return;

                final int id = view.getId();
                if (id == R.id.paste) {

                    String content = KMTextUtils.getClipData(context);
                    // An empty or missing clipboard is reported once through the error callback,
                    // if one is registered. No annotation is created and the menu stays open.
                    if (TextUtils.isEmpty(content)) {
                        IPDFErrorMessageCallback pdfErrorCallback = readerView.getPdfErrorMessageCallback();
                        if (pdfErrorCallback != null) pdfErrorCallback.onError(IPDFErrorMessageCallback.ErrorId.NO_CONTENT_TO_PASTE);
                        return;
                    }

                    RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                    // An empty unzoomed page size stops the action before any annotation is added
                    // to the page.
                    if (pageNoZoomSize.isEmpty()) return;

                    // 取得 annotation
                    KMPDFFreetextAnnotation annot = (KMPDFFreetextAnnotation)page.addAnnot(KMPDFAnnotation.Type.FREETEXT);
                    if (annot == null || !annot.isValid()) return;

                    // 設定屬性
                    KMTextAttribute textAttribute = annotAttribute.getFreetextAttr().getTextAttribute();
                    // As in the freetext branch, the font size is divided by the view scale.
                    KMTextAttribute textAttr = new KMTextAttribute(textAttribute.getFontName(), textAttribute.getFontSize()/pageView.getScaleValue(), textAttribute.getColor());

                    // The attribute font size is in view pixels. For example, 24 at view scale 2
                    // becomes 12 in page units.
                    annot.setFreetextDa(textAttr);
                    annot.setFreetextAlignment(annotAttribute.getFreetextAttr().getAlignment());
                    annot.setAlpha(annotAttribute.getFreetextAttr().getAlpha());

                    // 設定文字內容
                    annot.setContent(content);

                    // 設置 rect
                    PointF pdfCoordinatePoint = new PointF();
                    // The press point is scaled up to view pixels so that it matches the unscaled
                    // font size given to measureTextArea. For example, (100, 50) at scale 2
                    // becomes (200, 100).
                    KMMathUtils.scalePointF(pointF, pdfCoordinatePoint, pageView.getScaleValue());
                    RectF viewRect = KMTextUtils.measureTextArea(pageView, textAttribute.getFontName(), textAttribute.getFontSize(), pdfCoordinatePoint, content);
                    // The annotation already exists on the page at this point. If the text cannot
                    // be measured, it is deleted so that no empty freetext is left behind.
                    if (viewRect == null || viewRect.isEmpty()) {
                        page.deleteAnnotation(annot);
                        return;
                    }

                    // Converts the measured area back to unscaled units, in place. For example,
                    // (200, 100, 360, 140) at scale 2 becomes (100, 50, 180, 70), ready for page
                    // conversion.
                    KMMathUtils.scaleRectF(viewRect, viewRect, 1f / pageView.getScaleValue());

                    // Maps the view-space rect into PDF page space using the unzoomed page size
                    // and the reader's crop mode.
                    RectF pdfRect = page.convertRectToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), viewRect);
                    annot.setRect(pdfRect);
                    annot.updateAp();

                    // 添加至頁面上
                    pageView.addAnnotation(annot, false);

                    // The menu closes only after the annotation has been added to the page view.
                    // Every early return above leaves it open.
                    popupWindow.dismiss();

                } else if (id == R.id.freetext) {

                    // Same setup as paste, but the annotation starts with empty content.
                    RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                    if (pageNoZoomSize.isEmpty()) return;

                    // 取得 annotation
                    KMPDFFreetextAnnotation annot = (KMPDFFreetextAnnotation)page.addAnnot(KMPDFAnnotation.Type.FREETEXT);
                    if (annot == null || !annot.isValid()) return;

                    // 設定屬性
                    KMTextAttribute textAttribute = annotAttribute.getFreetextAttr().getTextAttribute();
                    //TextAttribute的FontSize以viewsize為單位，後段處理以pdf為單位，所以要處理一下一致性
                    KMTextAttribute textAttr = new KMTextAttribute(textAttribute.getFontName(), textAttribute.getFontSize()/pageView.getScaleValue(), textAttribute.getColor());

                    annot.setFreetextDa(textAttr);
                    annot.setFreetextAlignment(annotAttribute.getFreetextAttr().getAlignment());
                    annot.setAlpha(annotAttribute.getFreetextAttr().getAlpha());
                    annot.setContent("");

                    // 設置 rect
                    RectF rect = new RectF(pointF.x, pointF.y, pointF.x, pointF.y);

                    // A zero-size rect at the press point is converted. No text is measured here
                    // because the content is typed in later through the input box.
                    RectF pdfRect = page.convertRectToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), rect);
                    annot.setRect(pdfRect);
                    annot.updateAp();

                    // 添加至頁面上
                    BaseAnnotImpl baseAnnotImpl = pageView.addAnnotation(annot, false);
                    // The cast relies on addAnnotation returning the freetext proxy for a FREETEXT
                    // annotation, since createInputBox is given that proxy.
                    KMPDFFreetextAnnotImpl freetextAnnotImpl = (KMPDFFreetextAnnotImpl)baseAnnotImpl;
                    // The input box is opened before the menu is dismissed, and it edits the
                    // annotation just added.
                    pageView.createInputBox(freetextAnnotImpl);
                    popupWindow.dismiss();

                }
            }
        }, R.id.paste, R.id.freetext);
        return contentView;
    }
    // endregion

    protected void invokeOnClickListener(View contentView,
                                         View.OnClickListener onClickListener,
                                         int... layoutResIds) {
        // Every id passed must exist in contentView. Otherwise findViewById returns null and
        // setting the listener throws. One listener is shared by all the ids and tells them apart
        // through view.getId().
        for (int resId : layoutResIds) {
            contentView.findViewById(resId).setOnClickListener(onClickListener);
        }
    }

}
