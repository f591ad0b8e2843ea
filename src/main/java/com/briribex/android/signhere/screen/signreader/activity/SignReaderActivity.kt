package com.briribex.android.signhere.screen.signreader.activity

import com.briribex.android.signhere.base.BaseActivity

/**
 * The sign, fill and create-form reader screen. Only the class so far: PassCodeActivity's back
 * navigation finishes it by class; the reader itself, with the members its other callers use, is
 * not written yet.
 */
class SignReaderActivity : BaseActivity()
