/* Stand-in for Zendesk SDK v1 com.zendesk.sdk.support.SupportActivity (see zendesk.HelpDeskScreen). */
package com.zendesk.sdk.support;

import android.content.Context;
import zendesk.HelpDeskScreen;

public class SupportActivity extends HelpDeskScreen {
    @Override
    protected String page() {
        return "Knowledge base";
    }

    public static class Builder {
        public void show(Context context) {
            // Shows a HelpDeskScreen, not the SDK's help center.
            open(context, SupportActivity.class);
        }
    }
}
