/* Stand-in for Zendesk SDK v2 zendesk.support.guide.HelpCenterActivity (see zendesk.HelpDeskScreen). */
package zendesk.support.guide;

import android.content.Context;
import zendesk.HelpDeskScreen;

public class HelpCenterActivity extends HelpDeskScreen {
    @Override
    protected String page() {
        return "Help center";
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Shows a text label, not the SDK's help-center articles.
         */
        public void show(Context context) {
            open(context, HelpCenterActivity.class);
        }
    }
}
