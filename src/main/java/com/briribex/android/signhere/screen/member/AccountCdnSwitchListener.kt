/*
 * Writes every check change of the CDN switch straight to the stored CDN-open preference through
 * SpUtils.
 */
package com.briribex.android.signhere.screen.member

import android.widget.CompoundButton

import com.briribex.android.signhere.utils.sputils.SpUtils

internal object AccountCdnSwitchListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        SpUtils.instance.setCdnOpen(isChecked)
    }
}
