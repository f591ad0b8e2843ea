package com.briribex.android.signhere.base

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment

/** The app's fragments: the context and the activity they are attached to. */
open class BaseFragment : Fragment() {

    /** The context this fragment is attached to; set in [onAttach]. */
    protected lateinit var mContext: Context

    /** The activity this fragment is attached to; set in [onAttach]. */
    protected lateinit var mActivity: Activity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        mActivity = requireActivity()
    }
}
