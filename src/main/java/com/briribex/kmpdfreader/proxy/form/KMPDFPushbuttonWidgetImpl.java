/*
 * Runs a push button's PDF action when the button is tapped. onSingleTapUp filters the tap by
 * area, focusability and the reader view's annotation-adding focus, loads the button's action once
 * into a field, and hands it with the reader view's document to doAction. doAction branches on the
 * action type: go-to actions change the displayed page, URI actions are passed to
 * KMCommomUtils.doUriAction, and named actions move to the previous, next, first or last page. A
 * missing link or a failure to open one is reported through the reader view's error callback when
 * one is set.
 */
package com.briribex.kmpdfreader.proxy.form;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.form.KMPDFPushbuttonWidget;
import com.briribex.kmpdfkit.document.KMPDFDestination;
import com.briribex.kmpdfkit.document.KMPDFDocument;
import com.briribex.kmpdfkit.document.action.KMPDFAction;
import com.briribex.kmpdfkit.document.action.KMPDFGoToAction;
import com.briribex.kmpdfkit.document.action.KMPDFNamedAction;
import com.briribex.kmpdfkit.document.action.KMPDFUriAction;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfreader.reader.IPDFErrorMessageCallback;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;
import com.briribex.kmpdfreader.reader.PageView;
import com.briribex.kmpdfreader.reader.ReaderView;
import com.briribex.kmpdfreader.utils.KMCommomUtils;

public class KMPDFPushbuttonWidgetImpl extends KMPDFWidgetDefaultImpl {

    /**
     * Named-action strings matched against getNamedAction in doAction; each maps to one page move.
     */
    public static final String PrevPage = "PrevPage";
    public static final String NextPage = "NextPage";
    public static final String FirstPage = "FirstPage";
    public static final String LastPage = "LastPage";

    private KMPDFPushbuttonWidget pushbuttonWidget;
    /**
     * Loaded from the widget on the first tap that reaches it and reused after that. Being
     * protected, it can be set beforehand by a subclass. A null value is fetched again on each
     * tap.
     */
    protected KMPDFAction action;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, KMPDFPage kmpdfPage, KMPDFAnnotation annotation) {
        super.onInit(readerView, pageView, kmpdfPage, annotation);
        pushbuttonWidget = (KMPDFPushbuttonWidget)annotation;
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (area != null && area.contains(x, y)){
            // The focus check and the edit-mode delegation only run when the widget is set and the
            // reader view is a KMPDFReaderView.
            if (pushbuttonWidget != null && readerView != null && readerView instanceof KMPDFReaderView){
                if (!checkFocusable()){ //不能获取焦点，直接退出
                    return false;
                }
                KMPDFReaderView readerViewTmp = (KMPDFReaderView)readerView;
                if (readerViewTmp.getTouchMode() == KMPDFReaderView.TouchMode.ADD_ANNOT &&
                        readerViewTmp.getCurrentFocusedType() == pushbuttonWidget.getType() &&
                        readerViewTmp.getCurrentFocusedFormType() == pushbuttonWidget.getWidgetType()
                ){
                    //如果该对象与正在编辑的对象一致，直接构造事件交给父类处理
                    return super.onSingleTapUp(x, y);
                }
            }

            if (action == null) {
                action = pushbuttonWidget.getButtonAction();
            }
            // Returns true only when a valid action was run; a missing or invalid action returns
            // false so the tap is not consumed.
            if (action != null && action.isValid() &&
                    readerView != null && readerView instanceof KMPDFReaderView) {
                KMPDFDocument kmpdfDocument = ((KMPDFReaderView) readerView).getKmpdfDocument();
                doAction(kmpdfDocument);
                return true;
            }
            return false;
        }else{
            return false;
        }
    }

    /**
     * Does nothing when action is null; the document is only used to resolve go-to destinations.
     */
    public void doAction(KMPDFDocument document){
        if (action != null) {
            // Each case casts action to the subclass for its type, so getActionType must agree
            // with the object's class.
            switch (action.getActionType()) {
                case PSO_PDFActionType_GoTo: {
                    //跳转到页面
                    KMPDFGoToAction goToAction = (KMPDFGoToAction) action;
                    KMPDFDestination destination = goToAction.getDestination(document);
                    // A destination that cannot be resolved in this document leaves the page
                    // unchanged.
                    if (destination != null) {
                        readerView.setDisplayPageIndex(destination.getPageIndex());
                    }
                }
                break;
                case PSO_PDFActionType_URI: {
                    //跳转网页或者发送邮件
                    KMPDFUriAction kmpdfUriAction = (KMPDFUriAction) action;
                    String url = kmpdfUriAction.getUri();
                    // A URI action without a URI reports INVALID_LINK instead of trying to open
                    // anything.
                    if (url == null) {
                        if (readerView != null && readerView instanceof KMPDFReaderView) {
                            IPDFErrorMessageCallback errorMessageCallback = ((KMPDFReaderView) readerView).getPdfErrorMessageCallback();
                            if (errorMessageCallback != null) {
                                errorMessageCallback.onError(IPDFErrorMessageCallback.ErrorId.INVALID_LINK);
                            }
                        }
                    } else {
                        // Website and email failures are reported as NO_BROWSE_APP and
                        // NO_EMAIL_APP; the success callbacks do nothing.
                        KMCommomUtils.doUriAction(readerView.getContext(), url, new KMCommomUtils.OnUriActionCallback() {
                            @Override
                            public void onGotoWebsiteFailed() {
                                if (readerView != null && readerView instanceof KMPDFReaderView) {
                                    IPDFErrorMessageCallback errorMessageCallback = ((KMPDFReaderView) readerView).getPdfErrorMessageCallback();
                                    if (errorMessageCallback != null) {
                                        errorMessageCallback.onError(IPDFErrorMessageCallback.ErrorId.NO_BROWSE_APP);
                                    }
                                }
                            }

                            @Override
                            public void onGotoWebsiteSucc() {

                            }

                            @Override
                            public void onGotoEmailFailed() {
                                if (readerView != null && readerView instanceof KMPDFReaderView) {
                                    IPDFErrorMessageCallback errorMessageCallback = ((KMPDFReaderView) readerView).getPdfErrorMessageCallback();
                                    if (errorMessageCallback != null) {
                                        errorMessageCallback.onError(IPDFErrorMessageCallback.ErrorId.NO_EMAIL_APP);
                                    }
                                }
                            }

                            @Override
                            public void onGotoEmailSucc() {

                            }
                        });
                    }
                }
                break;
                case PSO_PDFActionType_Named: {
                    //跳转到最后一页、第一页、上一页、下一页
                    KMPDFNamedAction kmpdfNamedAction = (KMPDFNamedAction) action;
                    String actionName = kmpdfNamedAction.getNamedAction();
                    // Moves are relative to this widget's page view: if getPageNum returns 4,
                    // PrevPage requests 3 and NextPage requests 5, and LastPage with 10 pages
                    // requests 9. Values go to setDisplayPageIndex unclamped, and unknown names do
                    // nothing.
                    switch (actionName) {
                        case PrevPage:
                            readerView.setDisplayPageIndex(pageView.getPageNum() - 1);
                            break;
                        case NextPage:
                            readerView.setDisplayPageIndex(pageView.getPageNum() + 1);
                            break;
                        case FirstPage:
                            readerView.setDisplayPageIndex(0);
                            break;
                        case LastPage:
                            readerView.setDisplayPageIndex(readerView.getPageCount() - 1);
                            break;
                        default:
                            break;
                    }
                }
                break;
                default:
                    break;
            }
        }
    }
}
