/*
 * Base for mode proxies, giving each subclass the shared SignReaderPresenter through a protected
 * field.
 */
package com.briribex.android.signhere.screen.signreader.proxy;

import com.briribex.android.signhere.screen.signreader.presenter.SignReaderPresenter;

public class BaseModeProxy {
    protected SignReaderPresenter signReaderPresenter;

    public BaseModeProxy(SignReaderPresenter signReaderPresenter) {
        this.signReaderPresenter = signReaderPresenter;
    }
}
