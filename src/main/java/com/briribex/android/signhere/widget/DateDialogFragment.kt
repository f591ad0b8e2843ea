/*
 * Lets the user pick one of four date patterns, each shown rendered for a sample moment, with an
 * option in one mode to append the current time. The chosen pattern is saved and its on-screen
 * text is passed to a callback. showChooser or showForDate set openType, and for the date path the
 * button texts, before the dialog is built. onCreateDialog fills and wires the views, and onResume
 * then syncs the selection from SpUtils, or from a remote request when nothing is stored.
 * formatFlags is the shared state: its low nibble names the pattern and its high nibble the time
 * flag.
 */
package com.briribex.android.signhere.widget

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.briribex.android.signhere.R
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.utils.DateUtils
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.eventbus.EventMessage
import com.briribex.android.signhere.utils.extension.setOnClickListeners
import com.briribex.android.signhere.utils.extension.showAllowingStateLoss
import com.briribex.android.signhere.utils.firebase.FirebaseEventNames
import com.briribex.android.signhere.utils.firebase.FirebaseEventUtils
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.utils.sputils.SpUtils
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.awaitSingle
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * mCallback gets resultCode, the selected button's text and callbackView; when it is null a choice
 * is still saved but the dialog stays open.
 */
class DateDialogFragment(
  private var mCallback: ((resultCode: Int, dateFormat: String, view: View?) -> Unit)? = null
) : AppCompatDialogFragment() {

  private companion object {
    private const val TAG = "DateFormatChooseDialog"

    /**
     * Equal to TYPE_YMD_SLASH, so a null or unknown pattern selects the first button and also
     * clears the time flag.
     */
    private val TYPE_DEFAULT = 0

    // Low nibble: selected format; high nibble: include-time flag
    private val TYPE_YMD_SLASH = 0
    /**
     * 16 is 0x10, the only high-nibble value ever set; it is OR'ed with any of the four low-nibble
     * types, not just the slash one.
     */
    private val TYPE_YMD_SLASH_INCLUDE_TIME = 16
    private val TYPE_DMY_SLASH = 1
    private val TYPE_YMD_DASH = 2
    private val TYPE_MDY_DASH = 3
  }

  enum class OpenType {
    SignWithForm,
    Other
  }

  /**
   * Null until onCreateDialog runs; every lookup uses ?., so earlier calls only change
   * formatFlags.
   */
  private var rootView: View? = null
  /**
   * Never reassigned in this class, so the callback always receives 0.
   */
  private var resultCode = 0
  private var callbackView: View? = null
  private var openType = OpenType.Other

  /**
   * Button texts; null until refreshDates or showForDate fills them.
   */
  private var ymdSlashText: String? = null
  private var dmySlashText: String? = null
  private var ymdDashText: String? = null
  private var mdyDashText: String? = null
  /**
   * Either " HH:mm" from refreshDates or "" in SignWithForm mode.
   */
  private var timeSuffix: String? = null

  private var formatFlags = TYPE_DEFAULT

  private fun applyDateFormat(dateFormat: String?) {
    // A known pattern keeps the time bit and replaces the low nibble: with flags 0x10 and
    // "dd/MM/yyyy", (0x10 and 0xf0) or 1 gives 0x11.
    formatFlags = when (dateFormat) {
      "yyyy-MM-dd" -> (formatFlags and 0x00f0) or TYPE_YMD_DASH
      "MM-dd-yyyy" -> (formatFlags and 0x00f0) or TYPE_MDY_DASH
      "dd/MM/yyyy" -> (formatFlags and 0x00f0) or TYPE_DMY_SLASH
      "yyyy/MM/dd" -> (formatFlags and 0x00f0) or TYPE_YMD_SLASH
      else -> TYPE_DEFAULT
    }

    // Setting isChecked fires the switch listener only when the state actually changes, which then
    // rewrites the button texts.
    rootView?.findViewById<Switch>(R.id.id_dialog_format_includeTime)?.let {
      it.isChecked = (formatFlags and 0x00f0) != 0
    }

    rootView?.findViewById<RadioGroup>(R.id.id_dialog_format_radioGroup)?.check(
      when (formatFlags and 0x000f) {
        TYPE_YMD_SLASH -> R.id.id_dialog_format_typeOne
        TYPE_DMY_SLASH -> R.id.id_dialog_format_typeTwo
        TYPE_YMD_DASH -> R.id.id_dialog_format_typeThree
        TYPE_MDY_DASH -> R.id.id_dialog_format_typeFour
        else -> R.id.id_dialog_format_typeFour
      }
    )
  }

  /**
   * Reads the text currently displayed, so when the switch has appended the time suffix it is
   * included; an unexpected low nibble yields "".
   */
  private fun getSelectedFormatText(): String {
    return when (formatFlags and 0x000f) {
      TYPE_YMD_SLASH -> rootView?.findViewById<RadioButton>(R.id.id_dialog_format_typeOne)?.text.toString()
      TYPE_DMY_SLASH -> rootView?.findViewById<RadioButton>(R.id.id_dialog_format_typeTwo)?.text.toString()
      TYPE_YMD_DASH -> rootView?.findViewById<RadioButton>(R.id.id_dialog_format_typeThree)?.text.toString()
      TYPE_MDY_DASH -> rootView?.findViewById<RadioButton>(R.id.id_dialog_format_typeFour)?.text.toString()
      else -> ""
    }
  }

   /**
    * Samples the current moment so every button and the suffix describe the same minute.
    */
   private fun refreshDates() {
    val calendar = Calendar.getInstance()
    calendar.time = Date()

    val currentTimestamp = calendar.timeInMillis

    val hour = calendar.get(Calendar.HOUR_OF_DAY)
    val minute = calendar.get(Calendar.MINUTE)

    // Zero-pads by hand: hour 9, minute 5 gives " 09:05".
    val hourText = if (hour >= 10) hour.toString() else "0$hour"
    val minuteText = if (minute >= 10) minute.toString() else "0$minute"

    // Locale.US keeps ASCII digits and separators whatever the device locale.
    timeSuffix = String.format(Locale.US, " %s:%s", hourText, minuteText)
    ymdSlashText = DateUtils.getFormatDateString(currentTimestamp, "yyyy/MM/dd")
    dmySlashText = DateUtils.getFormatDateString(currentTimestamp, "dd/MM/yyyy")
    ymdDashText = DateUtils.getFormatDateString(currentTimestamp, "yyyy-MM-dd")
    mdyDashText = DateUtils.getFormatDateString(currentTimestamp, "MM-dd-yyyy")
  }

  /**
   * Runs on every resume; with nothing stored it first applies null, resetting to the default and
   * unchecking the switch, then fetches remotely. The fetched pattern is applied but not written
   * back here.
   */
  private fun loadSavedFormat() {
    val savedFormat = SpUtils.instance.userDateFormat
    if (savedFormat.isNullOrEmpty()) {
      lifecycleScope.launchWithLog(onExecute = {
        withContext(Dispatchers.Main) {
          applyDateFormat(savedFormat)

          // Progress is shown before the network call and hidden in onFinally, on both success and
          // error.
          rootView?.findViewById<RelativeLayout>(R.id.id_progress_ll)?.visibility = View.VISIBLE
        }
        val remoteFormat = ApiService.getUserRelatedInfo().awaitSingle()
        withContext(Dispatchers.Main) {
          applyDateFormat(remoteFormat?.date_format)
        }
      }, onError = { throwable ->
        AppNotSupportDialogFragment.showForError(activity, throwable)
        ApiException.showError(throwable, getString(R.string.get_date_format_fail))
      }, onFinally = {
        withContext(Dispatchers.Main) {
          rootView?.findViewById<RelativeLayout>(R.id.id_progress_ll)?.visibility = View.GONE
        }
      })
    } else {
      applyDateFormat(savedFormat)
    }
  }

  /**
   * Swallows exceptions from dismissing so a callback path cannot crash on a torn-down fragment.
   */
  private fun dismissSafely() {
    try {
      dismissAllowingStateLoss()
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Paired with the unregister in onDestroy.
    EventBusUtils.instance.register(this)
    // A copy that the system recreates has lost its callback, so it closes.
    if (savedInstanceState != null) dismissAllowingStateLoss()
  }

  @SuppressLint("SetTextI18n")
  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val rootView = View.inflate(context, R.layout.dialog_format_chooser, null)
    this.rootView = rootView

    // Other mode renders the current time; SignWithForm relies on the texts set by showForDate and
    // an empty suffix.
    if (openType == OpenType.Other) {
      refreshDates()
    } else {
      timeSuffix = ""
    }

    rootView.findViewById<RadioButton>(R.id.id_dialog_format_typeOne).text = ymdSlashText
    rootView.findViewById<RadioButton>(R.id.id_dialog_format_typeTwo).text = dmySlashText
    rootView.findViewById<RadioButton>(R.id.id_dialog_format_typeThree).text = ymdDashText
    rootView.findViewById<RadioButton>(R.id.id_dialog_format_typeFour).text = mdyDashText

    // The time label and switch are shown only in Other mode.
    rootView.findViewById<TextView>(R.id.id_dialog_format_includeTime_text).visibility =
      if (openType == OpenType.Other) View.VISIBLE else View.GONE
    rootView.findViewById<Switch>(R.id.id_dialog_format_includeTime).run {
      visibility = if (openType == OpenType.Other) View.VISIBLE else View.GONE
      // Refreshes the sample first so the appended time is current at the moment of toggling.
      setOnCheckedChangeListener { _, isChecked ->
        FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.INCLUDE_TIME_SWITCH)
        if (openType == OpenType.Other) {
          refreshDates()
        }
        formatFlags = if (isChecked) {
          this@DateDialogFragment.rootView?.findViewById<RadioButton>(R.id.id_dialog_format_typeOne)?.text =
            ymdSlashText + timeSuffix
          this@DateDialogFragment.rootView?.findViewById<RadioButton>(R.id.id_dialog_format_typeTwo)?.text =
            dmySlashText + timeSuffix
          this@DateDialogFragment.rootView?.findViewById<RadioButton>(R.id.id_dialog_format_typeThree)?.text =
            ymdDashText + timeSuffix
          this@DateDialogFragment.rootView?.findViewById<RadioButton>(R.id.id_dialog_format_typeFour)?.text =
            mdyDashText + timeSuffix
          // Keeps the chosen pattern and adds the time bit: 0x03 becomes 0x13.
          TYPE_YMD_SLASH_INCLUDE_TIME or (formatFlags and 0x000f)
        } else {
          this@DateDialogFragment.rootView?.findViewById<RadioButton>(R.id.id_dialog_format_typeOne)?.text = ymdSlashText
          this@DateDialogFragment.rootView?.findViewById<RadioButton>(R.id.id_dialog_format_typeTwo)?.text = dmySlashText
          this@DateDialogFragment.rootView?.findViewById<RadioButton>(R.id.id_dialog_format_typeThree)?.text = ymdDashText
          this@DateDialogFragment.rootView?.findViewById<RadioButton>(R.id.id_dialog_format_typeFour)?.text = mdyDashText
          // Clears the time bit, leaving only the pattern: 0x13 becomes 0x03.
          formatFlags and 0x000f
        }
      }
    }

    // Each radio button's click maps to its pattern string; views are matched against fresh
    // lookups of the same ids.
    rootView.context?.apply {
      setOnClickListeners({ view ->
        when (view) {
          rootView.findViewById<RadioButton>(R.id.id_dialog_format_typeOne) -> onFormatChosen("yyyy/MM/dd")
          rootView.findViewById<RadioButton>(R.id.id_dialog_format_typeTwo) -> onFormatChosen("dd/MM/yyyy")
          rootView.findViewById<RadioButton>(R.id.id_dialog_format_typeThree) -> onFormatChosen("yyyy-MM-dd")
          rootView.findViewById<RadioButton>(R.id.id_dialog_format_typeFour) -> onFormatChosen("MM-dd-yyyy")
        }
      },
        rootView.findViewById<RadioButton>(R.id.id_dialog_format_typeOne),
        rootView.findViewById<RadioButton>(R.id.id_dialog_format_typeTwo),
        rootView.findViewById<RadioButton>(R.id.id_dialog_format_typeThree),
        rootView.findViewById<RadioButton>(R.id.id_dialog_format_typeFour)
      )
    }

    // The title feature is requested before the dialog is shown, as Window requires.
    val dialog = AlertDialog.Builder(rootView.context).setView(rootView).create()
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setCanceledOnTouchOutside(true)
    return dialog
  }

  override fun onDestroy() {
    EventBusUtils.instance.unregister(this)
    super.onDestroy()
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onMessageEvent(messageEvent: EventMessage<*>) {
    // Only this key triggers a resync from the stored preference.
    if ("socket_mes_preference" == messageEvent.key) {
      applyDateFormat(SpUtils.instance.userDateFormat)
    }
  }

  /**
   * Runs after the dialog view exists, so the radio group and switch can reflect the loaded
   * pattern.
   */
  override fun onResume() {
    super.onResume()
    loadSavedFormat()
  }

  /**
   * onStart runs once the dialog window exists; without a window nothing is styled.
   */
  override fun onStart() {
    super.onStart()
    // Bottom-anchored, full width, with a transparent background so the layout's own shape shows.
    val window = dialog?.window ?: return
    window.setGravity(Gravity.BOTTOM)
    window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    window.setLayout(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    )
  }

  /**
   * openType must be set before showing, since onCreateDialog reads it; failures are only printed.
   */
  fun showChooser(fm: FragmentManager) {
    try {
      openType = OpenType.Other
      showAllowingStateLoss(fm, TAG)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * month is zero-based, hence month + 1; the current time of day is appended so the string
   * matches "yyyy-MM-dd HH:mm:ss".
   */
  fun showForDate(fm: FragmentManager, year: Int, month: Int, day: Int) {
    try {
      openType = OpenType.SignWithForm
      val timestamp = DateUtils.getCalendar(
        "$year-${month + 1}-$day ${DateUtils.getCurrentTime()}",
        "yyyy-MM-dd HH:mm:ss"
      ).timeInMillis
      ymdSlashText = DateUtils.getFormatDateString(timestamp, "yyyy/MM/dd")
      dmySlashText = DateUtils.getFormatDateString(timestamp, "dd/MM/yyyy")
      ymdDashText = DateUtils.getFormatDateString(timestamp, "yyyy-MM-dd")
      mdyDashText = DateUtils.getFormatDateString(timestamp, "MM-dd-yyyy")
      showAllowingStateLoss(fm, TAG)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * Order matters: flags are applied before getSelectedFormatText reads them, and the pattern is
   * persisted even with no callback.
   */
  fun onFormatChosen(pattern: String) {
    applyDateFormat(pattern)
    SpUtils.instance.setUserDateFormat(pattern)
    mCallback?.let {
      it.invoke(resultCode, getSelectedFormatText(), callbackView)
      dismissSafely()
    }
  }

  /**
   * Replaces any callback given to the constructor.
   */
  fun setCallback(callback: ((Int, String, View?) -> Unit)?) {
    this.mCallback = callback
  }

  /**
   * Handed back unchanged as the callback's third argument.
   */
  fun setCallbackView(view: View?) {
    this.callbackView = view
  }
}
