package com.briribex.android.signhere.screen.signreader.presenter;

import androidx.annotation.Nullable;

import com.briribex.android.signhere.R;
import com.briribex.android.signhere.net.requestbody.ReqGuestSignBody;
import com.briribex.android.signhere.net.responses.ResMemberInfo;
import com.briribex.android.signhere.net.responses.SignTaskBean;
import com.briribex.android.signhere.net.retrofit.errors.ApiException;
import com.briribex.android.signhere.screen.common.presenter.FormToolPresenter;
import com.briribex.android.signhere.screen.member.OTPConfirmActivity;
import com.briribex.android.signhere.screen.signingtask.bean.SigningTaskBean;
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity;
import com.briribex.android.signhere.screen.signreader.bean.OTPTaskInfo;
import com.briribex.android.signhere.screen.signreader.bean.SignTaskCompleteBean;
import com.briribex.android.signhere.screen.signreader.bean.UserWidgetsInfo;
import com.briribex.android.signhere.screen.signreader.proxy.CreateAndSignFormModeProxy;
import com.briribex.android.signhere.screen.signreader.proxy.SelfSignFormModeProxy;
import com.briribex.android.signhere.screen.signreader.proxy.RemoteSignFormModeProxy;
import com.briribex.android.signhere.screen.signreader.proxy.SignWithFormModeProxy;
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager;
import com.briribex.android.signhere.screen.signreader.widget.KtReaderToolBarView;
import com.briribex.android.signhere.screen.template.bean.AttachBean;
import com.briribex.android.signhere.utils.IapLimitMode;
import com.briribex.android.signhere.utils.ToastUtil;
import com.briribex.android.signhere.utils.UserLimitInfoUtil;
import com.briribex.android.signhere.utils.Utils;
import com.briribex.android.signhere.utils.eventbus.EventBusUtils;
import com.briribex.android.signhere.utils.sputils.SpUtils;
import com.briribex.android.signhere.widget.ReviewFragment;
import com.briribex.kmpdfkit.document.KMPDFDocument;
import com.briribex.sdkwrapper.PageWidgetInfo;
import com.briribex.sdkwrapper.SignHereMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.reactivex.Maybe;
import kotlin.jvm.internal.Ref;

/**
 * The signing reader's presenter: it picks the mode's proxy (the FormToolPresenter that the bottom
 * tools and the complete button drive), saves the document, and sends the finished job: the filled
 * form of a received task (with its one-time password when the task asks for one), an in-person
 * signing, or a new form after its review.
 */
public class SignReaderPresenter {
    private final SignReaderActivity signReaderActivity;
    private final SignHereMode signHereMode;
    private final FormToolPresenter formToolPresenter;
    private boolean attached = true;

    /** The signers' stages of a form being created, sent by DoneCreateFormTask. */
    private final List<UserWidgetsInfo> multiUserWidgetInfoList = new ArrayList<>();
    private boolean isDraft = false;
    /** Whether the new form has been handed on to be sent or kept as a draft. */
    private boolean submitted = false;

    /** The fill-form submit: the signer's fields as XFDF (Base64), the one-time password, the attachments. */
    private String encodeXFDFStr;
    private Object verifyInfo;
    private Object attachmentUploadInfo;
    private final List<AttachBean> uploadAttachList = new ArrayList<>();

    public SignReaderPresenter(SignReaderActivity signReaderActivity) {
        this.signReaderActivity = signReaderActivity;
        this.signHereMode = signReaderActivity.getSignHereMode();
        this.formToolPresenter = createModeProxy(signHereMode);
    }

    /**
     * The proxy of each mode; creating a form serves templates too. Reading has none.
     */
    @Nullable
    private FormToolPresenter createModeProxy(SignHereMode mode) {
        switch (mode) {
            case FILL_FORM:
                return new SignWithFormModeProxy(this);
            case GUEST_SIGN:
                return new CreateAndSignFormModeProxy(this);
            case SELF_SIGN:
                return new SelfSignFormModeProxy(this);
            case CREATE_FORM:
                return new RemoteSignFormModeProxy(this);
            default:
                return null;
        }
    }

    public SignReaderActivity getSignReaderActivity() {
        return signReaderActivity;
    }

    /** The screen, or null once it is gone. */
    @Nullable
    public SignReaderActivity getMvpView() {
        return attached ? signReaderActivity : null;
    }

    public boolean isAttached() {
        return attached;
    }

    public void detachView() {
        attached = false;
    }

    public SignHereMode getSignHereMode() {
        return signHereMode;
    }

    @Nullable
    public FormToolPresenter getFormToolPresenter() {
        return formToolPresenter;
    }

    public List<UserWidgetsInfo> getMultiUserWidgetInfoList() {
        return multiUserWidgetInfoList;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public boolean isDraft() {
        return isDraft;
    }

    public void setDraft(boolean draft) {
        isDraft = draft;
    }

    public String getEncodeXFDFStr() {
        return encodeXFDFStr;
    }

    public Object getVerifyInfo() {
        return verifyInfo;
    }

    public Object getAttachmentUploadInfo() {
        return attachmentUploadInfo;
    }

    public List<AttachBean> getUploadAttachList() {
        return uploadAttachList;
    }

    @Nullable
    private SigningTaskBean currentSigner() {
        KtReaderToolBarView toolBar = signReaderActivity.getToolBarView();
        return toolBar == null ? null : toolBar.getCurrentSigner();
    }

    /** The colour of the widgets placed now: the current signer's, or the first signer colour for oneself. */
    public int getUserColor() {
        SigningTaskBean signer = currentSigner();
        return signer != null ? signer.getColor() | 0xFF000000 : Utils.SignerColors[0];
    }

    /** The signer whose widgets are placed now: the current signer's name, or one's own. */
    public String getUserName() {
        SigningTaskBean signer = currentSigner();
        if (signer != null && signer.getName() != null) return signer.getName();
        ResMemberInfo member = SpUtils.getInstance().getMemberInfo();
        return member != null && member.getName() != null ? member.getName() : "";
    }

    public int getUserSignatureOrderId() {
        SigningTaskBean signer = currentSigner();
        return signer != null ? signer.getIndex() : 0;
    }

    /**
     * Once the reader shows its first page: the proxy's menu, a received task's fields, and the page
     * overview, where each page lists the member's fields on it.
     */
    public void onReaderLoaded() {
        List<PageWidgetInfo> fields = Collections.emptyList();
        if (formToolPresenter != null) formToolPresenter.initContextMenuListener();
        if (formToolPresenter instanceof SignWithFormModeProxy) {
            fields = SignReaderJobsKt.loadTaskFields((SignWithFormModeProxy) formToolPresenter, PDFOpenManager.INSTANCE.getSignTask(), myEmail());
        }
        KMPDFDocument document = signReaderActivity.getKmpdfDocument();
        List<PageWidgetInfo> pages = new ArrayList<>();
        for (int i = 0; document != null && i < document.getPageCount(); i++) pages.add(new PageWidgetInfo(i, new ArrayList<>()));
        for (PageWidgetInfo page : fields) if (page.getPageNum() < pages.size()) pages.set(page.getPageNum(), page);
        signReaderActivity.showOverviewPages(pages);
    }

    @Nullable
    private String myEmail() {
        ResMemberInfo member = SpUtils.getInstance().getMemberInfo();
        return member == null ? null : member.getEmail();
    }

    /** Saves the open document in place and answers its file. */
    public Maybe<File> onSave() {
        return Maybe.fromCallable(() -> {
            KMPDFDocument document = signReaderActivity.getKmpdfDocument();
            if (document == null || !document.save()) throw new IOException(signReaderActivity.getString(R.string.save_fail));
            return new File(document.getAbsolutePath());
        });
    }

    /** The toolbar's complete button: the job is sent when the mode's proxy finds it complete. */
    public void onComplete() {
        if (formToolPresenter == null) return;
        SignTaskCompleteBean result = formToolPresenter.isCompleteSignJob();
        if (!result.isComplete()) {
            Object message = result.getMsg();
            if (message instanceof String) ToastUtil.showToast((String) message);
            else ToastUtil.showToast(R.string.consent_progress_not_finished);
            if (message instanceof List && signReaderActivity.getToolBarView() != null) {
                signReaderActivity.getToolBarView().expandUserList();
            }
            return;
        }
        switch (signHereMode) {
            case FILL_FORM:
                verifyInfo = null;
                submitFillForm();
                break;
            case GUEST_SIGN:
                collectGuestAttachments();
                List<?> stages = ((CreateAndSignFormModeProxy) formToolPresenter).getGuestSignStage();
                SignReaderJobsKt.launchGuestSign(this, stages == null ? Collections.emptyList() : stages,
                        signReaderActivity.getKmpdfDocument());
                break;
            case SELF_SIGN:
                SignReaderJobsKt.showSelfSignFinish(this);
                break;
            case CREATE_FORM:
                SignReaderActivity.TemplateType type = signReaderActivity.getTemplateType();
                if (type == SignReaderActivity.TemplateType.CREATE || type == SignReaderActivity.TemplateType.UPDATE) {
                    SignReaderJobsKt.launchUpdateTemplate(this, type == SignReaderActivity.TemplateType.CREATE,
                            ((RemoteSignFormModeProxy) formToolPresenter).getTemplateTags(), signReaderActivity.getKmpdfDocument());
                    break;
                }
                ReviewFragment review = new ReviewFragment();
                review.setReviewCallback(signReaderActivity);
                review.show(ReviewFragment.ReviewMode.CREATE, signReaderActivity.getSupportFragmentManager());
                break;
            default:
                break;
        }
    }

    /** Each in-person signer's added files: named in their stage, then uploaded with the signed file. */
    private void collectGuestAttachments() {
        uploadAttachList.clear();
        PDFOpenManager.INSTANCE.getGuestAttachmentMap().clear();
        for (Map.Entry<String, List<AttachBean>> signer : PDFOpenManager.INSTANCE.getExtAttachMap().entrySet()) {
            List<AttachBean> added = new ArrayList<>();
            for (AttachBean attach : signer.getValue()) if (attach.hasContent()) added.add(attach);
            PDFOpenManager.INSTANCE.getGuestAttachmentMap().put(signer.getKey(), added);
            uploadAttachList.addAll(added);
        }
    }

    /** The review before a new form is sent: the form is saved and sent with its OTP and expiry settings. */
    public void onReviewed(OTPTaskInfo otpTaskInfo) {
        submitted = true;
        PDFOpenManager.INSTANCE.setOtpEnabled(otpTaskInfo.isNeed_otp_verify());
        multiUserWidgetInfoList.clear();
        multiUserWidgetInfoList.addAll(((RemoteSignFormModeProxy) formToolPresenter).getStages());
        SignTaskBean task = PDFOpenManager.INSTANCE.getSignTask();
        boolean isNewTaskForm = task == null || task.getTask_id() == 0;
        boolean isDraftToTask = task != null && task.isDraft() && !isDraft;
        SignReaderJobsKt.launchCreateForm(this, isNewTaskForm, task, isDraftToTask, otpTaskInfo, signReaderActivity.getKmpdfDocument());
    }

    /** Keeps the new form as a draft, with its signers and fields, to be sent later. */
    public void saveDraft() {
        isDraft = true;
        onReviewed(new OTPTaskInfo(false, false, 0, false, ""));
    }

    /**
     * Sends the signer's fields of the received task; a task that asks for attachments is sent with
     * the files added for them (each named by its request), within the plan's attachment limit.
     */
    private void submitFillForm() {
        SignTaskBean task = PDFOpenManager.INSTANCE.getSignTask();
        if (task == null) return;
        encodeXFDFStr = ((SignWithFormModeProxy) formToolPresenter).getEncodeXFDFStr();
        if (signReaderActivity.getTemplateType() != SignReaderActivity.TemplateType.ADD_SIGN) {
            SignReaderJobsKt.launchFillForm(this, task, false);
            return;
        }
        uploadAttachList.clear();
        List<ReqGuestSignBody.GuestSignAttach> files = new ArrayList<>();
        for (AttachBean attach : PDFOpenManager.INSTANCE.getAttachList()) {
            if (!attach.hasContent()) continue;
            uploadAttachList.add(attach);
            ReqGuestSignBody.GuestSignAttach file = new ReqGuestSignBody.GuestSignAttach();
            file.setAttachment_type(attach.getAttachmentId());
            file.setFile_name(attach.getFileName());
            files.add(file);
        }
        attachmentUploadInfo = files;
        AttachLimitListener withinLimit = new AttachLimitListener(signReaderActivity, this, new Ref.BooleanRef());
        UserLimitInfoUtil.Companion.getInstance().checkUserLimit(signReaderActivity, IapLimitMode.ADD_ATTACHMENT, limit -> {
            boolean allowed = withinLimit.invoke(limit);
            if (allowed) SignReaderJobsKt.launchFillForm(this, task, true);
            return allowed;
        });
    }

    /** The files that the fill was sent with are stored ("upload_attach_done"): the signing is done. */
    public void onAttachmentsUploaded() {
        if (uploadAttachList.isEmpty()) return;
        for (AttachBean attach : uploadAttachList) attach.setUploaded(true);
        signReaderActivity.finish();
    }

    /** The code that OTPConfirmActivity posts: the form is sent again with it. */
    public void onOtpCode(String code) {
        if (signHereMode != SignHereMode.FILL_FORM || formToolPresenter == null) return;
        verifyInfo = Collections.singletonMap("otp", code);
        submitFillForm();
    }

    /**
     * A refused fill-form: a task that asks for a one-time password opens OTPConfirmActivity (406030:
     * the server has sent the code), and a wrong code (406031) tells that screen; other errors are shown.
     */
    public void handleDoneFillFormApiException(ApiException e, boolean canUploadAttachment) {
        if (e.getErrorCode() == 406031 && verifyInfo != null) {
            EventBusUtils.getInstance().postEvent("OTP_confirm_error", null);
            return;
        }
        if (e.getErrorCode() == 406030) {
            SignTaskBean task = PDFOpenManager.INSTANCE.getSignTask();
            String email = myEmail();
            OTPConfirmActivity.Companion.start(signReaderActivity, e.getErrorCode(), SpUtils.getInstance().getUserUuid(),
                    task == null ? -1 : task.getTask_id(), null, email, email);
            return;
        }
        ApiException.showError(e);
    }
}
