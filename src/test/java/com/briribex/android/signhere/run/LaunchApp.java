package com.briribex.android.signhere.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.net.Uri;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app as a user would, with Robolectric as the host: starts the launcher activity of the
 * manifest, prints the screen (each visible view with its id and text), then reads commands from
 * standard input and prints the screen after each:
 *   grant | deny     answers the permission request that the screen shows
 *   tap ID|TEXT      a finger's click on the view with that id (or the first one showing that text;
 *                    one on screen before others): the view, or the first clickable one that holds
 *                    it, if enabled; or the item of the open popup or overflow menu with that title
 *   type ID TEXT     types the text into the view with that id (or the first shown one of that class),
 *                    or into the text box that it holds (a form's field); without TEXT it empties it
 *   enter ID         presses the keyboard's action key (search, done, ...) in that text field
 *   touch ID|TEXT [X Y]
 *                    a finger's tap (down, up) on that view's centre, or at X Y (pixels from its
 *                    top left), given to its window as the screen gives touches
 *   draw ID|TEXT     a finger's stroke across that view, given to its window
 *   back             presses back: closes what is on top (another app's screen, a popup menu, a
 *                    view's popup, a dialog), else the screen
 *   wait [MS]        lets time pass (default 1000 ms), runs what was posted and draws the screen's frames
 *   open URL|FILE    views a URL as the system would (a link that a manifest filter takes opens that
 *                    screen, any other is fetched as a browser would), or hands a file to the app as
 *                    another app would (ACTION_VIEW with its type)
 *   pick FILE        answers the picker that the screen started for a result (document chooser,
 *                    photo picker) with the file, as the system's picker would: served as content
 *                    (PickedFiles), with its name and type
 *   signin google|facebook EMAIL NAME
 *                    answers Google's or Facebook's sign-in screen as the service would (SignInService)
 *   shoot FILE       points the camera device (CameraDevice) at the picture in FILE (a JPEG), and the
 *                    screen's CameraView takes a picture: its engine gets that JPEG from the device
 *   (print)          a document handed to the system's print service is laid out and written to a
 *                    file by the print service stand-in (PrintService), which prints the job
 *   licence          passes the PDF licence check by the tests' own step (KMPDFLicenceTest.passLicenceCheck);
 *                    the app itself never passes it
 *   quit
 * An activity that the app starts becomes the current screen, with window focus; one that finishes
 * returns to the one below it, and every finished one is destroyed, as Android does. A start's flags
 * count as on Android: CLEAR_TASK (with NEW_TASK) closes every screen first, CLEAR_TOP those above the
 * newest screen of that class, and with SINGLE_TOP that screen (or the top one, if of that class)
 * gets the intent and resumes. Toasts shown are
 * printed, a switch's or box's state (on/off), a text field's error, and the toolbar's overflow button.
 * The app talks to the server stand-in (stubs/server), started here on a free port.
 * It runs on a common phone's screen (1080 x 2400 pixels, 360 x 800 dp at xxhdpi).
 * Start it with bash build/run-app.sh (see README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class LaunchApp {

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(LaunchApp.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    @Test
    public void run() throws Exception {
        server.StubServer backend = server.StubServer.start(0);
        System.setProperty("signhere.api.url", backend.url());
        System.setProperty("signhere.socket.url", backend.socketUrl());
        System.out.println("server stand-in: " + backend.url());
        Context ctx = RuntimeEnvironment.getApplication();
        startProviders(ctx);
        CameraDevice.install();
        PickedFiles.install();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        List<ResolveInfo> found = ctx.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) throw new AssertionError("no launcher activity in the manifest");
        start(main.setClassName(ctx, found.get(0).activityInfo.name));
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 3);
            if (w[0].isEmpty()) continue;
            System.out.println("> " + line.trim());
            switch (w[0]) {
                case "quit": return;
                case "back":
                    if (pending != null) answer(Activity.RESULT_CANCELED, null);
                    else if (menu() != null) closeMenu();
                    else if (popupWindow() != null) popupWindow().dismiss();
                    else if (dialog() != null) dialog().onBackPressed();
                    else current().onBackPressed();
                    break;
                case "grant": case "deny": answerPermissions(w[0].equals("grant")); break;
                case "wait": // real time too, so that answers from the server and other threads arrive
                    for (long ms = w.length > 1 ? Long.parseLong(w[1]) : 1000; ms > 0; ms -= 50) {
                        Thread.sleep(50);
                        ShadowLooper.idleMainLooper(Math.min(ms, 50), java.util.concurrent.TimeUnit.MILLISECONDS);
                        drawFrame();
                    }
                    break;
                case "tap": {
                    String key = w.length > 2 ? w[1] + " " + w[2] : w[1];
                    if (tapPopupItem(key)) break;
                    View named = find(key), v = named;
                    while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null; // a finger's click goes to the first clickable one
                    if (v == null) System.out.println(named == null ? "no such view" : "that view takes no click (touch it?)");
                    else if (!v.isEnabled()) System.out.println("that view is disabled");
                    else v.performClick();
                    break;
                }
                case "type": {
                    View v = w.length > 1 ? find(w[1]) : null;
                    if (v instanceof ViewGroup) v = first(v, f -> f instanceof android.widget.EditText); // a form's field: its text box
                    if (!(v instanceof TextView)) System.out.println("no such text field"); else ((TextView) v).setText(w.length > 2 ? w[2] : "");
                    break;
                }
                case "enter": {
                    View v = find(w.length > 1 ? w[1] : "");
                    if (!(v instanceof TextView)) { System.out.println("no such text field"); break; }
                    int action = ((TextView) v).getImeOptions() & EditorInfo.IME_MASK_ACTION; // what the keyboard's key shows; unset, next or done
                    ((TextView) v).onEditorAction(action != EditorInfo.IME_ACTION_UNSPECIFIED ? action : v.focusSearch(View.FOCUS_DOWN) != null ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
                    break;
                }
                case "touch": case "draw": {
                    String[] a = line.trim().split("\\s+");
                    boolean at = a.length > 3 && a[a.length - 1].matches("-?\\d+") && a[a.length - 2].matches("-?\\d+");
                    View v = find(String.join(" ", Arrays.copyOfRange(a, 1, at ? a.length - 2 : a.length)));
                    if (v == null) { System.out.println("no such view"); break; }
                    int[] o = new int[2];
                    v.getLocationInWindow(o);
                    float x = o[0] + (at ? Integer.parseInt(a[a.length - 2]) : v.getWidth() / 2f), y = o[1] + (at ? Integer.parseInt(a[a.length - 1]) : v.getHeight() / 2f);
                    View window = v.getRootView();
                    if (x < 0 || y < 0 || x >= window.getWidth() || y >= window.getHeight()) { System.out.println("that point is off the screen"); break; }
                    float[][] path = w[0].equals("touch") ? new float[][] {{x, y}, {x, y}}
                            : new float[][] {{o[0] + v.getWidth() * .2f, o[1] + v.getHeight() * .6f}, {o[0] + v.getWidth() * .4f, o[1] + v.getHeight() * .3f},
                                    {o[0] + v.getWidth() * .6f, o[1] + v.getHeight() * .7f}, {o[0] + v.getWidth() * .8f, o[1] + v.getHeight() * .4f}};
                    long t = android.os.SystemClock.uptimeMillis();
                    for (int i = 0; i < path.length; i++) {
                        int action = i == 0 ? MotionEvent.ACTION_DOWN : i == path.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 40L * i, action, path[i][0], path[i][1], 0));
                    }
                    break;
                }
                case "licence": com.briribex.kmpdfkit.document.KMPDFLicenceTest.passLicenceCheck(); System.out.println("licence check passed (the tests' step)"); break;
                case "open": if (w.length > 1) open(line.trim().substring(5).trim()); break;
                case "shoot": {
                    View camera = first(current().getWindow().getDecorView(), f -> f instanceof com.otaliastudios.cameraview.CameraView);
                    File jpeg = new File(line.trim().substring(6).trim());
                    if (camera == null || !jpeg.isFile()) System.out.println(camera == null ? "no camera on this screen" : "no such file");
                    else { CameraDevice.point(jpeg); ((com.otaliastudios.cameraview.CameraView) camera).takePicture(); }
                    break;
                }
                case "pick": if (w.length > 1) pick(new File(line.trim().substring(5).trim())); break;
                case "signin": {
                    String[] a = line.trim().split("\\s+", 4);
                    if (a.length < 4 || pending == null || !a[1].equals(SignInService.providerOf(pending))) { System.out.println("no " + (a.length > 1 ? a[1] : "") + " sign-in screen waits (signin google|facebook EMAIL NAME)"); break; }
                    answer(Activity.RESULT_OK, SignInService.answer(pending, a[2], a[3]));
                    break;
                }
                default: System.out.println("commands: grant, deny, tap ID|TEXT, type ID TEXT, enter ID, touch ID|TEXT [X Y], draw ID|TEXT, back, wait [MS], open URL|FILE, pick FILE, signin google|facebook EMAIL NAME, shoot FILE, licence, quit");
            }
            settle();
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("== " + cls.getSimpleName());
        int flags = intent.getFlags();
        ActivityController<? extends Activity> reused = null;
        if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) closeTop();
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            reused = stack.stream().filter(c -> c.get().getClass() == cls && !c.get().isFinishing()).findFirst().orElse(null);
            while (reused != null && stack.peek() != reused) closeTop();
        } else if (!stack.isEmpty() && current().getClass() == cls) {
            reused = stack.peek();
        }
        if (reused != null && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            // that instance takes the intent and resumes, as Android hands it on
            reused.newIntent(intent).resume().windowFocusChanged(true);
            return;
        }
        if (reused != null && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) closeTop();
        if (!stack.isEmpty()) stack.peek().pause().windowFocusChanged(false);
        stack.push(Robolectric.buildActivity(cls, intent).setup().visible().windowFocusChanged(true));
    }

    private Activity current() { return stack.peek().get(); }

    /** Finishes and destroys the top screen, as a CLEAR_TOP or CLEAR_TASK start does with those it clears. */
    private void closeTop() {
        ActivityController<? extends Activity> top = stack.pop();
        top.get().finish();
        if (top.get() instanceof androidx.lifecycle.LifecycleOwner
                && ((androidx.lifecycle.LifecycleOwner) top.get()).getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) top.pause();
        top.stop().destroy();
    }

    /**
     * Draws the screen as the display does each frame, which moves on what scrolls or animates (a pager's page, a list's fling).
     * A view still showing a picture that the app has recycled skips the frame: the display draws such a view from its last recording.
     */
    private void drawFrame() {
        View screen = current().getWindow().getDecorView();
        if (screen.getWidth() <= 0 || screen.getHeight() <= 0) return;
        try {
            screen.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        } catch (RuntimeException e) {
            if (!String.valueOf(e.getMessage()).contains("recycled bitmap")) throw e;
        }
    }

    /** Destroys the finished screens below the top one, as Android does with every finished activity. */
    private void destroyFinishedBelow() {
        ActivityController<? extends Activity> top = stack.pop();
        stack.removeIf(c -> c.get().isFinishing() && c.stop().destroy() != null);
        stack.push(top);
    }

    /** Closes the finished top screen; the one below gets the result, if it started it for one, and resumes. */
    private void finishTop() {
        Activity done = stack.pop().pause().stop().destroy().get();
        ActivityController<? extends Activity> below = stack.peek();
        try {
            shadowOf(below.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        } catch (RuntimeException e) {
            // the screen below did not start it for a result
        }
        below.resume().windowFocusChanged(true);
    }

    /** Starts the manifest's content providers (Facebook's and ML Kit's start-up ones among them), as Android does with the process. */
    private static void startProviders(Context ctx) throws Exception {
        android.content.pm.ProviderInfo[] providers = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (providers == null) return;
        Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
        for (android.content.pm.ProviderInfo p : providers) {
            Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(android.content.ContentProvider.class)).create(p);
        }
    }

    /** The screen of another app or service that the current screen started for a result, waiting for its answer. */
    private Intent pending;

    private void answer(int resultCode, Intent result) {
        Intent request = pending;
        pending = null;
        try {
            shadowOf(current()).receiveResult(request, resultCode, result);
        } catch (RuntimeException e) {
            System.out.println("that screen was not started for a result");
        }
    }

    private void pick(File file) {
        if (pending == null || SignInService.providerOf(pending) != null) { System.out.println("no picker waits"); return; }
        if (!file.isFile()) { System.out.println("no such file"); return; }
        answer(Activity.RESULT_OK, new Intent().setData(PickedFiles.uriOf(file.getAbsoluteFile())).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /** Views a link or a file as the system would: a screen of the app whose filter takes it, else (a link) a browser's fetch. */
    private void open(String target) throws Exception {
        boolean link = target.matches("[a-zA-Z][a-zA-Z0-9+.-]*://.*");
        Intent view = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_DEFAULT);
        if (link) {
            view.setData(Uri.parse(target)).addCategory(Intent.CATEGORY_BROWSABLE);
        } else {
            File file = new File(target).getAbsoluteFile();
            if (!file.isFile()) { System.out.println("no such file"); return; }
            view.setDataAndType(Uri.fromFile(file), PickedFiles.typeOf(file));
        }
        Context ctx = RuntimeEnvironment.getApplication();
        for (ResolveInfo r : ctx.getPackageManager().queryIntentActivities(view, 0)) {
            if (r.activityInfo.packageName.equals(ctx.getPackageName())) {
                start(view.setClassName(ctx, r.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
        }
        if (!link) { System.out.println("no screen of the app opens it"); return; }
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(target).openConnection();
        try (java.io.InputStream body = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
            System.out.println("-- browser: " + http.getResponseCode() + " " + target);
            System.out.println(body == null ? "" : new String(body.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /**
     * Answers the current screen's last permission request, as the system's dialog would: through
     * the activity's dispatch of the result, which also ends the request in flight.
     */
    private void answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
        if (request == null || request == answered) { System.out.println("no permission request"); return; }
        answered = request;
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(current()).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
    }

    private ShadowActivity.PermissionsRequest answered;

    private int toastsSeen;

    /** Runs what is due, follows started and finished activities, then prints the screen. */
    private void settle() throws ReflectiveOperationException {
        for (int guard = 0; guard < 20; guard++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(current()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && SignInService.providerOf(next) == null) { start(next); continue; }
            if (next != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) { pending = next; continue; }
            if (stack.stream().skip(1).anyMatch(c -> c.get().isFinishing())) { destroyFinishedBelow(); continue; }
            if (current().isFinishing() && stack.size() > 1) { finishTop(); continue; }
            if (current().isFinishing()) { System.out.println("== the app has closed"); System.exit(0); }
            break;
        }
        CameraDevice.showSurfaces(current().getWindow().getDecorView());
        dump(current().getWindow().getDecorView(), "");
        ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
        if (request != null && request != answered) System.out.println("-- permission request: " + String.join(", ", request.requestedPermissions) + " (grant | deny)");
        Dialog d = dialog();
        if (d != null) { System.out.println("-- dialog"); dump(d.getWindow().getDecorView(), ""); }
        PopupWindow window = popupWindow();
        if (window != null) { System.out.println("-- popup"); dump(window.getContentView(), ""); }
        android.view.Menu menu = menu();
        if (menu != null) {
            System.out.println("-- popup menu");
            for (MenuItem item : menuItems(menu)) System.out.println("  MenuItem \"" + item.getTitle() + "\"");
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            Toast t = toasts.get(toastsSeen);
            String text = ReflectionHelpers.getField(Shadow.extract(t), "text");
            System.out.println("-- toast \"" + (text != null ? text : "") + "\"");
            if (text == null && t.getView() != null) dump(t.getView(), "  ");
        }
        if (pending != null) {
            String provider = SignInService.providerOf(pending);
            Intent chosen = pending.getParcelableExtra(Intent.EXTRA_INTENT), shown = Intent.ACTION_CHOOSER.equals(pending.getAction()) && chosen != null ? chosen : pending;
            if (provider != null) System.out.println("-- " + provider + "'s sign-in screen waits (signin " + provider + " EMAIL NAME)");
            else if (Intent.ACTION_VIEW.equals(pending.getAction())) { System.out.println("-- the app views " + pending.getData() + " (open it to follow)"); pending = null; }
            else {
                System.out.println("-- another app's screen waits: " + shown.getAction() + " " + shown.getType() + " (pick FILE, or back)");
                Uri stream = shown.getParcelableExtra(Intent.EXTRA_STREAM), file = stream != null ? stream : shown.getData();
                if (shown.getStringExtra(Intent.EXTRA_TEXT) != null) System.out.println("  the app hands it the text \"" + shown.getStringExtra(Intent.EXTRA_TEXT) + "\"");
                if (file != null) System.out.println("  the app hands it the file " + file.getLastPathSegment() + " (" + RuntimeEnvironment.getApplication().getContentResolver().getType(file) + ")");
            }
        }
    }

    /** The popup menu that the screen shows, if any (the system draws it apart from the screen's views). */
    private static PopupMenu popup() {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        return popup != null && shadowOf(popup).isShowing() ? popup : null;
    }

    /** The toolbar's menu view whose overflow menu is open, if any. */
    private androidx.appcompat.widget.ActionMenuView overflow() {
        return (androidx.appcompat.widget.ActionMenuView) first(current().getWindow().getDecorView(),
                v -> v instanceof androidx.appcompat.widget.ActionMenuView && ((androidx.appcompat.widget.ActionMenuView) v).isOverflowMenuShowing());
    }

    /** The open menu: a popup menu's, or the toolbar's overflow menu (both drawn apart from the screen's views). */
    private android.view.Menu menu() {
        PopupMenu popup = popup();
        if (popup != null) return popup.getMenu();
        androidx.appcompat.widget.ActionMenuView overflow = overflow();
        return overflow != null ? overflow.getMenu() : null;
    }

    /** The menu's items that it shows: not those that stand on the toolbar as buttons. */
    private static List<MenuItem> menuItems(android.view.Menu menu) {
        List<MenuItem> items = new java.util.ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && !(item instanceof androidx.appcompat.view.menu.MenuItemImpl && ((androidx.appcompat.view.menu.MenuItemImpl) item).isActionButton())) items.add(item);
        }
        return items;
    }

    private void closeMenu() {
        PopupMenu popup = popup();
        if (popup != null) popup.dismiss(); else overflow().hideOverflowMenu();
    }

    /** The popup window (a view's own, not a menu) that the screen shows, if any. */
    private PopupWindow popupWindow() {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return window != null && window.isShowing() && menu() == null && ownedByCurrent(window.getContentView().getContext()) ? window : null;
    }

    /** The dialog that the current screen shows, if any (one of a screen below stays behind it). */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing() && ownedByCurrent(shown.get(i).getContext())) return shown.get(i);
        return null;
    }

    private boolean ownedByCurrent(Context c) {
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) c = ((android.content.ContextWrapper) c).getBaseContext();
        return c == current();
    }

    /** Picks the open menu's item with that title, as a touch on it would, and closes the menu. */
    private boolean tapPopupItem(String title) throws ReflectiveOperationException {
        android.view.Menu menu = menu();
        if (menu == null) return false;
        for (MenuItem item : menuItems(menu)) {
            if (!title.contentEquals(item.getTitle())) continue;
            closeMenu();
            menu.getClass().getMethod("performItemAction", MenuItem.class, int.class).invoke(menu, item, 0);
            return true;
        }
        return false;
    }

    private View find(String key) {
        View root = current().getWindow().getDecorView();
        Dialog d = dialog();
        PopupWindow p = popupWindow();
        for (boolean onScreen : new boolean[] {true, false}) { // those on screen first, then those scrolled or paged away
            Predicate<View> named = x -> x.isShown() && (key.equals(idName(x)) || key.equals(x.getClass().getSimpleName()) || x instanceof TextView && key.contentEquals(((TextView) x).getText()))
                    && (!onScreen || x.getGlobalVisibleRect(new android.graphics.Rect()));
            View v = p != null ? first(p.getContentView(), named) : null;
            if (v == null && d != null) v = first(d.getWindow().getDecorView(), named);
            if (v == null) v = first(root, named);
            if (v != null) return v;
        }
        return null;
    }

    /** The first view, in drawing order from v, that matches. */
    private static View first(View v, Predicate<View> match) {
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { View f = first(g.getChildAt(i), match); if (f != null) return f; }
        }
        return null;
    }

    private static void dump(View v, String indent) {
        if (!v.isShown()) return;
        String id = idName(v), text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        boolean show = !id.isEmpty() || !text.isEmpty() || v instanceof android.widget.EditText || v instanceof CompoundButton
                || v.getClass().getSimpleName().equals("OverflowMenuButton"); // the toolbar's menu button: tap OverflowMenuButton
        CharSequence error = error(v);
        if (show) System.out.println(indent + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + (text.isEmpty() ? "" : " \"" + text + "\"")
                + (v instanceof CompoundButton ? ((CompoundButton) v).isChecked() ? " [on]" : " [off]" : "") + (error == null ? "" : " error \"" + error + "\""));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), show ? indent + "  " : indent);
        }
    }

    /** The refusal that a text field shows: its own (setError) or its TextInputLayout's. */
    private static CharSequence error(View v) {
        if (!(v instanceof android.widget.EditText)) return null;
        if (((TextView) v).getError() != null) return ((TextView) v).getError();
        for (android.view.ViewParent p = v.getParent(); p instanceof View; p = p.getParent()) {
            if (p instanceof com.google.android.material.textfield.TextInputLayout) return ((com.google.android.material.textfield.TextInputLayout) p).getError();
        }
        return null;
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() >>> 24 == 0 || v.getResources() == null) return ""; // no id, or one made at run time
        try { return v.getResources().getResourceEntryName(v.getId()); } catch (RuntimeException e) { return ""; }
    }
}
