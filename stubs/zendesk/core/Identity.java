/* Stand-in for Zendesk SDK v2 zendesk.core.Identity (see zendesk.HelpDeskScreen). */
package zendesk.core;

public interface Identity {
}
