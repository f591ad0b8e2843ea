/*
 * Builds the context-menu views for selected form widgets in the reader: checkboxes, radio
 * buttons, signatures and text fields. Each builder inflates a menu layout and wires its required
 * line to onClickRequired. It wires the delete button to WidgetHelper.deleteWidget followed by
 * clear, and, for date text fields only, wires a date line to onClickDate. The required and date
 * views of the last menu built are kept in fields, so updateTexts can refresh their labels from
 * the two text providers after the menu is shown. clear drops those references before the base
 * class clears.
 */
package com.briribex.sdkwrapper.contextmenu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatTextView

import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import com.briribex.kmpdfreader.proxy.form.KMPDFCheckboxWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFRadiobuttonWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFSignatureWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFTextWidgetImpl
import com.briribex.kmpdfreader.reader.KMPDFPageView
import com.briribex.kmpdfreader.reader.KMPDFReaderView
import com.briribex.sdkwrapper.BaseContextMenuListener
import com.briribex.sdkwrapper.R
import com.briribex.sdkwrapper.SignHereMode
import com.briribex.sdkwrapper.WidgetHelper

class CreateFormContextMenuListener(kmpdfReaderView: KMPDFReaderView) : BaseContextMenuListener(kmpdfReaderView) {

    /**
     * Each provider returns the label for a given widget's line. Returning null leaves the current
     * label unchanged, and both providers return null by default.
     */
    var requiredTextProvider: ((t: KMPDFWidget) -> String?) = { null }
    var dateTextProvider: ((t: KMPDFWidget) -> String?) = { null }

    /**
     * Views of the menu built most recently, kept so updateTexts can change their labels later.
     * They are null before any menu is built and after clear runs.
     */
    private var requiredTextView: AppCompatTextView? = null
    private var dateTextView: AppCompatTextView? = null

    /**
     * Click hooks that receive the widget whose menu was built; both do nothing by default.
     */
    var onClickRequired: ((t: KMPDFWidget) -> Unit) = {}
    var onClickDate: ((t: KMPDFWidget) -> Unit) = {}

    /**
     * Drops the cached views before the base clear, so a later updateTexts has nothing to write
     * to.
     */
    override fun clear() {
        requiredTextView = null
        dateTextView = null
        super.clear()
    }

    /**
     * Returns null, so no menu is shown, when the page view has no context or the annotation is
     * not a KMPDFWidget. The radio button and signature builders below follow the same steps with
     * the same layout.
     */
    override fun createCheckboxView(mode: SignHereMode, pageView: KMPDFPageView, checkboxWidgetImpl: KMPDFCheckboxWidgetImpl): View? {
        val context = pageView.context ?: return null
        val kmpdfWidget = checkboxWidgetImpl.onGetAnnotation() as? KMPDFWidget ?: return null

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.form_text_menu, null)

        val requiredTextView = view.findViewById<AppCompatTextView>(R.id.form_required)
        // The left icon is picked from isSelected only once, when the menu is built.
        requiredTextView.setCompoundDrawablesWithIntrinsicBounds(getIconRes(), 0, 0, 0)
        requiredTextView.setOnClickListener {
            onClickRequired.invoke(kmpdfWidget)
        }
        this.requiredTextView = requiredTextView

        // Deleting the widget also clears the cached views, since their menu no longer has a
        // widget behind it.
        view.findViewById<TextView>(R.id.delete).setOnClickListener {
            WidgetHelper.deleteWidget(checkboxWidgetImpl)
            clear()
        }
        // Fills the labels at once from the providers; this relies on the required view being
        // cached just above.
        updateTexts(kmpdfWidget)
        return view
    }

    override fun createRadioButtonView(mode: SignHereMode, pageView: KMPDFPageView, radiobuttonWidgetImpl: KMPDFRadiobuttonWidgetImpl): View? {
        val context = pageView.context ?: return null
        val kmpdfWidget = radiobuttonWidgetImpl.onGetAnnotation() as? KMPDFWidget ?: return null

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.form_text_menu, null)

        val requiredTextView = view.findViewById<AppCompatTextView>(R.id.form_required)
        requiredTextView.setCompoundDrawablesWithIntrinsicBounds(getIconRes(), 0, 0, 0)
        requiredTextView.setOnClickListener {
            onClickRequired.invoke(kmpdfWidget)
        }
        this.requiredTextView = requiredTextView

        view.findViewById<TextView>(R.id.delete).setOnClickListener {
            WidgetHelper.deleteWidget(radiobuttonWidgetImpl)
            clear()
        }
        updateTexts(kmpdfWidget)
        return view
    }

    override fun createSignatureView(mode: SignHereMode, pageView: KMPDFPageView, signatureWidgetImpl: KMPDFSignatureWidgetImpl): View? {
        val context =  pageView.context ?: return null
        val kmpdfWidget = signatureWidgetImpl.onGetAnnotation() as? KMPDFWidget ?: return null

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.form_text_menu, null)

        val requiredTextView = view.findViewById<AppCompatTextView>(R.id.form_required)
        requiredTextView.setCompoundDrawablesWithIntrinsicBounds(getIconRes(), 0, 0, 0)
        requiredTextView.setOnClickListener {
            onClickRequired.invoke(kmpdfWidget)
        }
        this.requiredTextView = requiredTextView

        view.findViewById<TextView>(R.id.delete).setOnClickListener {
            WidgetHelper.deleteWidget(signatureWidgetImpl)
            clear()
        }
        updateTexts(kmpdfWidget)
        return view
    }

    override fun createTextView(mode: SignHereMode, pageView: KMPDFPageView, textWidgetImpl: KMPDFTextWidgetImpl): View? {
        val context = pageView.context ?: return null
        val kmpdfWidget = textWidgetImpl.onGetAnnotation() as? KMPDFWidget ?: return null
        // A second, nullable cast, used only to check whether the widget is the date special type.
        val kmpdfTextWidget = textWidgetImpl.onGetAnnotation() as? KMPDFTextWidget

        // If the cast fails, kmpdfTextWidget is null, and null does not equal the date value, so
        // that widget gets form_text_menu.
        val res = if (kmpdfTextWidget?.textFieldSpecial != KMPDFTextWidget.PSOTextFiledSpecial.PSO_TextField_Date) {
            R.layout.form_text_menu
        } else {
            R.layout.form_date_menu
        }
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(res, null)

        val requiredTextView = view.findViewById<AppCompatTextView>(R.id.form_required)
        requiredTextView.setCompoundDrawablesWithIntrinsicBounds(getIconRes(), 0, 0, 0)
        requiredTextView.setOnClickListener {
            onClickRequired.invoke(kmpdfWidget)
        }
        this.requiredTextView = requiredTextView

        // If the inflated layout has no form_date view, this is null: no date click is wired and
        // updateTexts skips the date label.
        this.dateTextView = view.findViewById<AppCompatTextView>(R.id.form_date)
        dateTextView?.let {
            it.setCompoundDrawablesWithIntrinsicBounds(getIconRes(), 0, 0, 0)
            it.setOnClickListener {
                onClickDate.invoke(kmpdfWidget)
            }
        }

        view.findViewById<TextView>(R.id.delete).setOnClickListener {
            WidgetHelper.deleteWidget(textWidgetImpl)
            clear()
        }
        updateTexts(kmpdfWidget)
        return view
    }

    @DrawableRes
    private fun getIconRes(): Int {
        // isSelected is inherited; true gives the checked circle, false the empty one.
        return if (isSelected) {
            R.drawable.ic_checkmark_circle
        } else {
            R.drawable.ic_unchecked_circle
        }
    }

    /**
     * Can be called again after the menu is shown, to refresh its labels. Each label changes only
     * when its provider returns non-null text and its view is still cached.
     */
    fun updateTexts(kmpdfWidget: KMPDFWidget) {
        requiredTextProvider(kmpdfWidget)?.let {
            requiredTextView?.let { bg ->
                bg.text = it
                bg.requestLayout()
            }
        }
        dateTextProvider(kmpdfWidget)?.let {
            dateTextView?.let { bg ->
                bg.text = it
                bg.requestLayout()
            }
        }
    }
}
