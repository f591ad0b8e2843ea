/* Stand-in for Zendesk SDK v1 com.zendesk.sdk.requests.RequestActivity (see zendesk.HelpDeskScreen). */
package com.zendesk.sdk.requests;

import android.content.Context;
import zendesk.HelpDeskScreen;

public class RequestActivity extends HelpDeskScreen {
    @Override
    protected String page() {
        return "Contact us";
    }

    /**
     * The configuration argument is ignored.
     */
    public static void startActivity(Context context, Object configuration) {
        open(context, RequestActivity.class);
    }
}
