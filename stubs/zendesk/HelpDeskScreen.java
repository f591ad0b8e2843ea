/*
 * Stand-in for the screens of the Zendesk Support SDK (v1 com.zendesk.sdk and v2 zendesk.*), a
 * help-desk service that cannot be had here: a plain screen that names the help-desk page that
 * would open and the identity set for it. Each stand-in activity below extends it.
 */
package zendesk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public abstract class HelpDeskScreen extends Activity {
    public static String identity; // "name <email>" of the last identity set, v1 or v2

    protected abstract String page();

    public static void open(Context context, Class<? extends HelpDeskScreen> screen) {
        Intent intent = new Intent(context, screen);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(page() + (identity == null ? "" : "\n" + identity));
        setContentView(text);
    }
}
