/* Stand-in for Zendesk SDK v2 zendesk.support.requestlist.RequestListActivity (see zendesk.HelpDeskScreen). */
package zendesk.support.requestlist;

import android.content.Context;
import zendesk.HelpDeskScreen;

public class RequestListActivity extends HelpDeskScreen {
    @Override
    protected String page() {
        return "My requests";
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Shows only a text label, not real support requests.
         */
        public void show(Context context) {
            open(context, RequestListActivity.class);
        }
    }
}
