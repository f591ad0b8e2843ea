/*
 * Shows the user's two stored sign images, an "initial" slot and a "signature" slot, inside a
 * SignListDialogFragment, and lets the user pick, delete or create each one. All display goes
 * through showSignatures, which clears both slots and then fills them from StampOrSignatureBean
 * entries by category. When onActivityResult gets RESULT_OK, it reloads the list from SpUtils and
 * feeds it to showSignatures. Tapping an image highlights it and passes its id and file path to
 * the parent dialog. Delete asks for confirmation, sends the request to the server and redraws the
 * list it returns.
 */
package com.briribex.android.signhere.screen.signreader.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseFragment
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.responses.StampOrSignatureBean
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.member.KtSignEditActivity
import com.briribex.android.signhere.utils.BitmapUtil
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.extension.setOnClickListeners
import com.briribex.android.signhere.utils.firebase.FirebaseEventNames
import com.briribex.android.signhere.utils.firebase.FirebaseEventUtils
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.briribex.android.signhere.widget.SignListDialogFragment
import com.briribex.android.signhere.widget.commondialog.TipDialogFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.awaitFirst
import kotlinx.coroutines.withContext

/**
 * The parent fragment must be a SignListDialogFragment or absent, because onAttach casts it to
 * that type.
 */
class SignListFirstFragment : BaseFragment() {

    private var firstSignImage: ImageView? = null
    private var firstSignHint: TextView? = null
    private var firstSignDeleteButton: ImageButton? = null

    private var secondSignImage: ImageView? = null
    private var secondSignHint: TextView? = null
    private var secondSignDeleteButton: ImageButton? = null

    private var selectedBackground: Drawable? = null
    private var unselectedBackground: Drawable? = null

    /**
     * Set in onAttach and receives each slot selection; it stays null when the fragment has no
     * parent.
     */
    private var parentDialog: SignListDialogFragment? = null

    /**
     * Path of the image now drawn in each slot. It is written only after the file decodes, so it
     * stays null until then.
     */
    private var firstSignPath: String? = null
    private var secondSignPath: String? = null

    /**
     * Server id of each slot's image, set together with the matching path. It stays 0 until that
     * slot loads.
     */
    private var firstSignId: Int = 0
    private var secondSignId: Int = 0
    private var signLayout: RelativeLayout? = null
    /**
     * Slot keys are AddSignType ordinals. The helper methods compare only against firstSignType,
     * so any other value means the second slot.
     */
    private val firstSignType = KtSignEditActivity.AddSignType.ADD_FIRST_SIGN.ordinal
    private val secondSignType = KtSignEditActivity.AddSignType.ADD_SECOND_SIGN.ordinal


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sign_list_first, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        firstSignImage = view.findViewById(R.id.first_sign_image)
        firstSignHint = view.findViewById(R.id.first_sign_hint)
        firstSignDeleteButton = view.findViewById(R.id.first_sign_delete_button)

        secondSignImage = view.findViewById(R.id.second_sign_image)
        secondSignHint = view.findViewById(R.id.second_sign_hint)
        secondSignDeleteButton = view.findViewById(R.id.second_sign_delete_button)

        selectedBackground = ContextCompat.getDrawable(requireContext(), R.drawable.signature_photo_background_selected)
        unselectedBackground = ContextCompat.getDrawable(requireContext(), R.drawable.signature_photo_background_normal)
        signLayout = view.findViewById(R.id.sign_layout)

        // If any of the six views is missing from the layout, no click listener is attached and
        // the fragment stays inert.
        if (null == firstSignImage
                || null == firstSignHint
                || null == firstSignDeleteButton
                || null == secondSignImage
                || null == secondSignHint
                || null == secondSignDeleteButton
        ) {

            return
        }

        // One listener serves all six views and picks its action from the clicked view's id. An
        // image selects its slot, a delete button asks for confirmation and a hint opens the
        // editor.
        setOnClickListeners(mContext, {
            when (it.id) {
                R.id.first_sign_image -> {

                    // Highlights the tapped slot before its data goes to the parent, so the
                    // highlight and the reported selection match.
                    updateSelectedBackground(firstSignType)

                    // The id is sent as text. If this slot never loaded an image, the parent gets
                    // "0" and a null path.
                    parentDialog?.onSignSelected(firstSignId.toString(), firstSignPath)

                    FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.SIGN_LIST_SELECT_FIRST)
                }

                R.id.first_sign_delete_button -> {

                    FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.SIGN_LIST_DELETE_FIRST)
                    showDeleteSignatureDialog(firstSignType)
                }

                R.id.first_sign_hint -> {

                    openSignEditor(firstSignType)
                }

                R.id.second_sign_image -> {

                    updateSelectedBackground(secondSignType)

                    parentDialog?.onSignSelected(secondSignId.toString(), secondSignPath)

                    FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.SIGN_LIST_SELECT_SECOND)
                }

                R.id.second_sign_delete_button -> {

                    FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.SIGN_LIST_DELETE_SECOND)
                    showDeleteSignatureDialog(secondSignType)
                }

                R.id.second_sign_hint -> {

                    openSignEditor(secondSignType)
                }

            }

        }, firstSignImage, firstSignHint, firstSignDeleteButton,
                secondSignImage, secondSignHint, secondSignDeleteButton)
    }

    override fun onDestroyView() {

        super.onDestroyView()
    }

    override fun onAttach(context: Context) {

        super.onAttach(context)

        // A null parent gives null; a parent of any other type throws ClassCastException here.
        parentDialog = parentFragment as SignListDialogFragment?
    }

    fun showSignatures(stampOrSignatureBeans: List<StampOrSignatureBean>) {

        // Resets both slots before filling them: bitmaps are cleared, images and delete buttons
        // hidden, hints shown and both backgrounds unselected.
        firstSignImage?.setImageBitmap(null)
        secondSignImage?.setImageBitmap(null)
        updateSignVisibility(firstSignType, false)
        updateSignVisibility(secondSignType, false)

        stampOrSignatureBeans.forEach {

            val signId = it.id
            val signPath = it.path
            // Only "initial" and "signature" categories are shown; other categories are skipped. A
            // later bean of the same category overwrites an earlier one. For example, [initial id
            // 3, signature id 7] gives first slot id 3 and second slot id 7, while an empty list
            // leaves both hints showing.
            when (it.category) {

                "initial" -> {

                    showSignature(firstSignType, signId, signPath)
                }

                "signature" -> {

                    showSignature(secondSignType, signId, signPath)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Skips the reload when the views were never bound, because showSignatures would then have
        // nothing to draw on.
        if (null == firstSignImage) {

            return
        }

        if (null == secondSignImage) {

            return
        }

        // The request code is not checked, so any OK result reloads both slots from local storage.
        if (Activity.RESULT_OK == resultCode) {

            showSignatures(SpUtils.instance.getStampOrSignatureList(false))
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Keeps the highlight exclusive: exactly one slot gets the selected background.
     */
    private fun updateSelectedBackground(signType: Int) {

        if (signType == firstSignType) {

            firstSignImage?.background = selectedBackground
            secondSignImage?.background = unselectedBackground

        } else {

            firstSignImage?.background = unselectedBackground
            secondSignImage?.background = selectedBackground
        }
    }

    private fun updateSignVisibility(signType: Int, showSign: Boolean) {

        if (signType == firstSignType) {

            if (showSign) {

                firstSignImage?.visibility = View.VISIBLE
                firstSignDeleteButton?.visibility = View.VISIBLE
                firstSignHint?.visibility = View.INVISIBLE

            } else {

                firstSignImage?.visibility = View.INVISIBLE
                firstSignDeleteButton?.visibility = View.INVISIBLE
                firstSignHint?.visibility = View.VISIBLE
            }
        } else {

            if (showSign) {

                secondSignImage?.visibility = View.VISIBLE
                secondSignDeleteButton?.visibility = View.VISIBLE
                secondSignHint?.visibility = View.INVISIBLE

            } else {

                secondSignImage?.visibility = View.INVISIBLE
                secondSignDeleteButton?.visibility = View.INVISIBLE
                secondSignHint?.visibility = View.VISIBLE
            }
        }

        // Each visibility change also clears the highlight on both slots, so no slot is selected
        // after showSignatures.
        firstSignImage?.background = unselectedBackground
        secondSignImage?.background = unselectedBackground
    }

    private fun showSignature(signType: Int, signId: Int, signPath: String?) {

        // A null path leaves the slot in whatever state the reset put it in.
        if (null == signPath) {

            return
        }

        val signBitmap = BitmapFactory.decodeFile(signPath)

        // decodeFile returns null when the file is missing or unreadable. In that case only a
        // toast appears, the slot stays hidden and its earlier id and path are kept.
        if (null != signBitmap) {

            if (signType == firstSignType) {

                firstSignPath = signPath
                firstSignId = signId
                firstSignImage?.setImageBitmap(signBitmap)

            } else {

                secondSignPath = signPath
                secondSignId = signId
                secondSignImage?.setImageBitmap(signBitmap)
            }

            // Shows the image and delete button and hides the hint, but only after the bitmap is
            // in place.
            updateSignVisibility(signType, true)

        } else {

            ToastUtil.showToast(resources.getText(R.string.load_sign_failed).toString())
        }
    }

    private fun showDeleteSignatureDialog(signType: Int) {

        // The callback gets true when the user confirms, and only then is the delete request sent;
        // false does nothing.
        val tipDialog = TipDialogFragment("", getString(R.string.delete_signature_content),
                getString(R.string.os_yes), "") {

            when (it) {

                true -> {

                    deleteSignature(signType)
                }
                false -> {}
            }
        }

        tipDialog.showTip(childFragmentManager)
    }

    private fun deleteSignature(signType: Int) {

        // launchWithLog runs onExecute and routes any thrown failure to onError, which gets the
        // error as it.
        lifecycleScope.launchWithLog(
            onExecute = {

                withContext(Dispatchers.Main) {

                    // signLayout is visible while the request runs and is hidden again on both the
                    // success and the error path.
                    signLayout?.visibility = View.VISIBLE
                }
                val isFirstSignType = signType == firstSignType
                val stampOrSignatureBeans = SpUtils.instance.getStampOrSignatureList(false)
                val firstSign = stampOrSignatureBeans.firstOrNull { it.category == "initial" }
                // stays -1 when no stored sign of the requested category exists
                var id = -1
                if(isFirstSignType){

                    // The id comes from the first stored bean of the slot's category in local
                    // storage, not from firstSignId or secondSignId. If no such bean exists, -1 is
                    // sent.
                    if(null != firstSign){

                        id = firstSign.id
                    }
                }else{

                    // The second slot looks up the "signature" category the same way the first
                    // slot looks up "initial".
                    val secondSign = stampOrSignatureBeans.firstOrNull { it.category == "signature" }
                    if(null != secondSign){
                        id = secondSign.id
                    }
                }

                val signatures = ApiService.requestSignatures(id.toString(), false).awaitFirst()

                withContext(Dispatchers.Main) {

                    // The server answers with the remaining list, which replaces both slots
                    // through showSignatures.
                    signLayout?.visibility = View.GONE
                    showSignatures(signatures)
                }
            },
            onError = {

                withContext(Dispatchers.Main) {

                    // On failure the slots keep their current images. Only the error dialog and
                    // the delete-failed message are shown.
                    signLayout?.visibility = View.GONE
                }
                AppNotSupportDialogFragment.showForError(activity, it)
                ApiException.showError(it, getString(R.string.sign_list_delete_sign_fail))
            }
        )
    }

    private fun openSignEditor(addSignType: Int) {

        // Opens the editor for the chosen slot. When this fragment receives an OK result,
        // onActivityResult reloads both slots from local storage.
        KtSignEditActivity.launch(requireActivity(), KtSignEditActivity.EditType.NORMAL, addSignType)
    }
}
