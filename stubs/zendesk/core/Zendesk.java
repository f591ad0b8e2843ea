/* Stand-in for Zendesk SDK v2 zendesk.core.Zendesk (see zendesk.HelpDeskScreen). */
package zendesk.core;

import zendesk.HelpDeskScreen;

public enum Zendesk {
    INSTANCE;

    public void setIdentity(Identity identity) {
        AnonymousIdentity anonymous = (AnonymousIdentity) identity;
        HelpDeskScreen.identity = anonymous.name + " <" + anonymous.email + ">";
    }
}
