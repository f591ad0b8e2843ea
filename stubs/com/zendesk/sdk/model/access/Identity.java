/* Stand-in for Zendesk SDK v1 com.zendesk.sdk.model.access.Identity (see zendesk.HelpDeskScreen). */
package com.zendesk.sdk.model.access;

public interface Identity {
}
