/* Stand-in for Zendesk SDK v2 zendesk.support.Support (see zendesk.HelpDeskScreen). */
package zendesk.support;

import java.util.Locale;

public enum Support {
    INSTANCE;

    public Locale helpCenterLocale = Locale.US;

    public void setHelpCenterLocaleOverride(Locale locale) {
        helpCenterLocale = locale;
    }
}
