/* Stand-in for Zendesk SDK v1 com.zendesk.sdk.network.impl.ZendeskConfig (see zendesk.HelpDeskScreen). */
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import zendesk.HelpDeskScreen;

public enum ZendeskConfig {
    INSTANCE;

    public void setIdentity(Identity identity) {
        // Only AnonymousIdentity works here; the SDK takes any Identity.
        AnonymousIdentity anonymous = (AnonymousIdentity) identity;
        HelpDeskScreen.identity = anonymous.name + " <" + anonymous.email + ">";
    }
}
