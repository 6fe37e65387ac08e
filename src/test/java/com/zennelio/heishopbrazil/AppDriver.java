package com.zennelio.heishopbrazil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import is.leap.android.aui.ui.AudioIconView;
import is.leap.android.aui.widget.views.JavascriptBridge;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Drives the app under Robolectric as a user would: boots the launcher activity, types, clicks,
 * goes back, follows the activities the app starts, and prints what is on screen. It plays the
 * device's part where Robolectric has none: the app's content providers at its start, page loads,
 * finished downloads, the fingerprint sensor, the soft keyboard (up while a text field that
 * click or type focused has it, its part of the windows' visible frame ShadowKeyboardDecorView's).
 */
public class AppDriver {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final List<Intent> outsideIntents = new ArrayList<>();
    private final PrintStream out;
    private final Map<WebView, String> finishedLoads = new WeakHashMap<>();
    private int toastsSeen;
    private final Set<Long> downloadsDone = new HashSet<>();
    private final Set<String> deniedOnce = new HashSet<>();
    private boolean processStarted;
    private TextToSpeech voice;
    private int spoken;
    /** The activity whose permission request waits for the user's answer. */
    private Activity asking;
    /** The clock time that a command's frames may take at most. */
    private static final long SETTLE_MILLIS = 2000;

    public AppDriver(PrintStream out) {
        this.out = out;
        // Frames come as the clock passes (see settle), not at once: an endless animation would
        // otherwise keep every run of the looper busy for ever.
        ShadowChoreographer.setPaused(true);
        // The windows are laid out again when the keyboard comes or goes, as on a device.
        keyboard().setSoftInputVisibilityHandler(up -> {
            out.println("keyboard: " + (up ? "up" : "down"));
            for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
                window.requestLayout();
            }
        });
    }

    private ShadowInputMethodManager keyboard() {
        return shadowOf(app.getSystemService(InputMethodManager.class));
    }

    /** A text field that takes focus brings the keyboard up. */
    private void focusText(View view) {
        if (view instanceof EditText) {
            view.requestFocus();
            app.getSystemService(InputMethodManager.class).showSoftInput(view, 0);
        }
    }

    /** Opens the activity the manifest names as launcher. */
    public Activity launch() {
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Opens what the device finds for an intent (a link, say) among the app's activities. The
     * first one starts the app's process as a device does: the manifest's content providers
     * (highest init order first) come before it.
     */
    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) {
        if (!processStarted) {
            try {
                ProviderInfo[] providers = app.getPackageManager()
                        .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
                Arrays.sort(providers, (a, b) -> Integer.compare(b.initOrder, a.initOrder));
                for (ProviderInfo provider : providers) {
                    Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
                }
            } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
            processStarted = true;
        }
        if (intent.getComponent() == null) {
            ActivityInfo found = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
            intent.setClassName(found.packageName, found.name);
        }
        start(intent);
        return settle();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Intents the app started that no activity of the app answers (dialler, browser, e-mail...). */
    public List<Intent> outsideIntents() {
        return outsideIntents;
    }

    /** Types into a text field, or presses the keys of a pad (a PIN pad) one character at a time. */
    public void type(String id, String text) {
        View view = find(id);
        view.requestFocus();
        focusText(view);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
            if (view instanceof EditText) {
                ((EditText) view).setSelection(text.length());
            }
        } else {
            for (char key : text.toCharArray()) {
                View button = keyOf(view, String.valueOf(key));
                if (button == null) {
                    throw new IllegalStateException(id + " has no key " + key);
                }
                button.performClick();
            }
        }
        settle();
    }

    private static View keyOf(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View key = keyOf(((ViewGroup) view).getChildAt(i), text);
                if (key != null) {
                    return key;
                }
            }
        }
        return null;
    }

    /** Swipes a pager on to its next page. */
    public void swipe(String id) {
        ViewPager pager = (ViewPager) find(id);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        settle();
    }

    /**
     * Turns the device: the activity on top is made again in the other orientation, its state
     * saved and restored, as a device does for an activity that does not take the change itself.
     */
    public void rotate() {
        boolean landscape = app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(landscape ? "+port" : "+land");
        stack.peek().configurationChange(app.getResources().getConfiguration());
        settle();
    }

    /** Touches the fingerprint sensor with an enrolled finger, or with another one. */
    public void finger(boolean enrolled) {
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        if (enrolled) {
            sensor.authenticationSucceeds();
        } else {
            sensor.authenticationFails();
        }
        settle();
    }

    /**
     * Follows a download link on the page a web view shows: the web view hands it to its download
     * listener (the device's download manager finishes it, see finishDownloads).
     */
    public void download(String id, String url) {
        shadowOf((WebView) find(id)).getDownloadListener()
                .onDownloadStart(url, "Mozilla/5.0", "attachment", "application/pdf", 0);
        settle();
    }

    /**
     * The device's download manager finishes what it was given with success (the file is written
     * empty: the shop's host is not reached from here; a name already taken gets -1, -2, ... before
     * its extension) and says so.
     */
    private boolean finishDownloads() {
        boolean finished = false;
        DownloadManager manager = app.getSystemService(DownloadManager.class);
        Cursor downloads = manager.query(new DownloadManager.Query());
        while (downloads.moveToNext()) {
            long downloadId = downloads.getLong(downloads.getColumnIndex(DownloadManager.COLUMN_ID));
            if (downloadsDone.add(downloadId)) {
                DownloadManager.Request request = shadowOf(manager).getRequest(downloadId);
                File file = new File(Uri.parse(downloads.getString(downloads.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
                String name = file.getName();
                int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
                for (int copy = 1; file.exists(); copy++) {
                    file = new File(file.getParentFile(), name.substring(0, dot) + "-" + copy + name.substring(dot));
                }
                request.setDestinationUri(Uri.fromFile(file));
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
                app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
                finished = true;
            }
        }
        return finished;
    }

    public void click(String id) {
        View view = find(id);
        if (!view.isEnabled()) {
            throw new IllegalStateException(id + " is disabled");
        }
        focusText(view);
        if (!view.performClick()) {
            view.callOnClick();
        }
        settle();
    }

    /**
     * Follows a link on the page a web view shows: its client decides, as a browser asks it, and
     * what it leaves to the web view is loaded there.
     */
    public void link(String id, String url) {
        WebView view = (WebView) find(id);
        if (!view.getWebViewClient().shouldOverrideUrlLoading(view, url)) {
            view.loadUrl(url);
        }
        settle();
    }

    /**
     * Answers the pending permission request as the user does in the device's dialog, and hands
     * the answer to the activity that asked. A permission denied once is asked with a reason next
     * time; denied again, it is denied for good.
     */
    public void answerPermissions(boolean allow) {
        if (asking == null) {
            throw new IllegalStateException("No permission request");
        }
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        for (String permission : request.requestedPermissions) {
            if (allow) {
                shadowOf(app).grantPermissions(permission);
            } else {
                shadowOf(app).denyPermissions(permission);
            }
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !allow && deniedOnce.add(permission));
        }
        Activity activity = asking;
        asking = null;
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        settle();
    }

    /**
     * Plays a call that the page in a shown web view (by id, or a part of its URL) makes, as its
     * script would: on the guidance SDK's pages, an action handed to the bridge the SDK registered
     * ("JinyAndroid", e.g. {"body":{"optIn":true}}), from the page's script thread; on another
     * page, the JSON that the script the SDK ran there last returns, or the latest script that
     * calls the function named before the JSON (getAssistBounds: a web element's bounds).
     */
    public void page(String which, String call) {
        String function = call.startsWith("{") ? null : call.substring(0, call.indexOf(' '));
        String json = call.substring(call.indexOf('{'));
        WebView view = webView(which);
        Object bridge = shadowOf(view).getJavascriptInterface("JinyAndroid");
        if (bridge instanceof JavascriptBridge) {
            Thread script = new Thread(() -> ((JavascriptBridge) bridge).onAssistAction(json), "JavaBridge");
            script.start();
            try {
                script.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else {
            ((ShadowPageWebView) Shadow.extract(view)).answer(function).onReceiveValue(json);
        }
        settle();
    }

    private WebView webView(String which) {
        int id = app.getResources().getIdentifier(which, "id", app.getPackageName());
        for (View root : roots()) {
            for (WebView view : webViews(root, new ArrayList<>())) {
                if (view.getId() == id || view.getUrl() != null && view.getUrl().contains(which)) {
                    return view;
                }
            }
        }
        throw new IllegalStateException("No web view " + which + " on screen");
    }

    /** Back puts the keyboard down when it is up, else goes back on the screen. */
    public void back() {
        Dialog dialog = topDialog();
        if (keyboard().isSoftInputVisible()) {
            app.getSystemService(InputMethodManager.class).hideSoftInputFromWindow(current().getWindow().getDecorView().getWindowToken(), 0);
        } else if (dialog != null) {
            dialog.onBackPressed();
        } else if (current() != null) {
            current().onBackPressed();
        }
        settle();
    }

    /**
     * Runs the main looper until the app is quiet, following started and finished activities. The
     * clock passes with the animations' frames, by SETTLE_MILLIS at most: an endless one does not
     * hold the run.
     */
    public Activity settle() {
        long deadline = System.currentTimeMillis() + 15000;
        long lastWork = System.currentTimeMillis();
        long clockEnd = SystemClock.uptimeNanos() + SETTLE_MILLIS * 1_000_000;
        while (System.currentTimeMillis() < deadline) {
            boolean worked = runLooper(clockEnd);
            worked |= followActivities();
            worked |= finishPageLoads();
            worked |= finishDownloads();
            worked |= speak();
            worked |= httpCallInFlight();
            if (worked) {
                lastWork = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - lastWork > 600) {
                break;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        printNewToasts();
        return current();
    }

    /**
     * Runs the main looper's due tasks, then the frames asked for, the clock passing to each until
     * the given end; true if there was work.
     */
    private static boolean runLooper(long clockEndNanos) {
        boolean worked = false;
        while (true) {
            worked |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            long frame = ShadowChoreographer.getNextVsyncTimeNanos();
            if (frame <= SystemClock.uptimeNanos() || frame > clockEndNanos) {
                return worked;
            }
            ShadowSystemClock.advanceBy(Duration.ofNanos(frame - SystemClock.uptimeNanos()));
            worked = true;
        }
    }

    /**
     * Waits on the main looper (and its clock) as time passes on a device: a tenth of a second at
     * a time, the app's background threads taking their turn in each.
     */
    public void waitFor(long millis) {
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - passed)));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        settle();
    }

    /**
     * The device's speech engine: ready as soon as the app asks for it, it says (prints) what it is
     * given, in the language it was set to.
     */
    private boolean speak() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts == null) {
            return false;
        }
        boolean worked = false;
        if (tts != voice) {
            voice = tts;
            spoken = 0;
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            worked = true;
        }
        List<String> texts = shadowOf(tts).getSpokenTextList();
        for (; spoken < texts.size(); spoken++) {
            out.println("says (" + shadowOf(tts).getCurrentLanguage() + "): " + texts.get(spoken));
            worked = true;
        }
        return worked;
    }

    /** True while OkHttp runs a call: its thread then bears the call's URL in its name. */
    private static boolean httpCallInFlight() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("OkHttp http")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Robolectric's web view loads nothing and runs no script: the pages a shown web view was
     * given finish loading here, and its client hears so, as from a browser. The guidance SDK's
     * pages, hidden until they are laid out, report their content's size to the SDK
     * ("JinyAndroid"), as their script does.
     */
    private boolean finishPageLoads() {
        boolean finished = false;
        for (View root : roots()) {
            for (WebView view : webViews(root, new ArrayList<>())) {
                String url = shadowOf(view).getLastLoadedUrl();
                Object sdkPage = shadowOf(view).getJavascriptInterface("JinyAndroid");
                if (url != null && !url.equals(finishedLoads.get(view)) && (view.isShown() || sdkPage != null)) {
                    finishedLoads.put(view, url);
                    WebViewClient client = view.getWebViewClient();
                    if (client != null) {
                        client.onPageFinished(view, url);
                    }
                    if (sdkPage instanceof JavascriptBridge) {
                        ((JavascriptBridge) sdkPage).setDimensions(200, 60);
                        ((JavascriptBridge) sdkPage).setOffset(200, 60);
                    }
                    finished = true;
                }
            }
        }
        return finished;
    }

    private static List<WebView> webViews(View view, List<WebView> found) {
        if (view instanceof WebView) {
            found.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                webViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private boolean followActivities() {
        boolean changed = false;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            start(next);
            changed = true;
        }
        // Activities that finished while covered go without coming back to the front.
        for (Iterator<ActivityController<? extends Activity>> below = stack.iterator(); below.hasNext(); ) {
            ActivityController<? extends Activity> activity = below.next();
            if (activity != stack.peek() && activity.get().isFinishing()) {
                activity.destroy();
                below.remove();
                changed = true;
            }
        }
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            stack.pop().pause().stop().destroy();
            if (!stack.isEmpty()) {
                stack.peek().restart().resume();
            }
            changed = true;
        }
        return changed;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void start(Intent intent) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            asking = current();
            out.println("-> asks: " + String.join(", ", intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
            return;
        }
        if (intent.getComponent() == null
                || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            outsideIntents.add(intent);
            out.println("-> outside: " + intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && !stack.isEmpty()
                && stack.peek().get().getClass() == type && !stack.peek().get().isFinishing()) {
            out.println("-> " + type.getSimpleName() + " (new intent)");
            stack.peek().newIntent(intent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                stack.pop().pause().stop().destroy();
            }
        } else if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        out.println("-> " + type.getSimpleName());
        stack.push((ActivityController) Robolectric.buildActivity(type, intent).setup());
    }

    private void printNewToasts() {
        int shown = shadowOf(app).getShownToasts().size();
        if (shown > toastsSeen) {
            out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        toastsSeen = shown;
    }

    public Dialog topDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && activityOf(dialogs.get(i).getContext()) == current()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /**
     * The views on screen: the app's windows over other apps (the SDK creator's), the current
     * activity's showing dialogs (topmost first), then it.
     */
    private List<View> roots() {
        List<View> roots = overlays();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && dialog.getWindow() != null && activityOf(dialog.getContext()) == current()) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        if (current() != null) {
            roots.add(current().getWindow().getDecorView());
        }
        return roots;
    }

    /**
     * Clicks a view of the SDK creator's floating icon, which hides on this host's screen: its
     * visible frame has no status bar at the top, which the creator takes for a full-screen app.
     */
    public void creator(String id) {
        int viewId = app.getResources().getIdentifier(id, "id", app.getPackageName());
        for (View window : overlays()) {
            View view = window.findViewById(viewId);
            if (view != null) {
                view.performClick();
                settle();
                return;
            }
        }
        throw new IllegalStateException("No view " + id + " in the creator's windows");
    }

    /**
     * Taps the guidance SDK's floating icon (a view without an id), or, with drop, drags it to the
     * bottom centre of its screen and lets it go there.
     */
    public void icon(boolean drop) {
        View icon = null;
        for (View root : roots()) {
            icon = icon != null ? icon : shownIcon(root);
        }
        if (icon == null) {
            throw new IllegalStateException("No SDK icon on screen");
        }
        if (!drop) {
            icon.performClick();
        } else {
            float x = icon.getX() + icon.getWidth() / 2f, y = icon.getY() + icon.getHeight() / 2f;
            float dx = ((View) icon.getParent()).getWidth() / 2f - x;
            long now = SystemClock.uptimeMillis();
            icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int step = 1; step <= 4; step++) {
                icon.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, x + dx * step / 4, y + 30 * step / 4f, 0));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            icon.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + dx, y + 30, 0));
        }
        settle();
    }

    private static View shownIcon(View view) {
        if (view instanceof AudioIconView && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View icon = shownIcon(((ViewGroup) view).getChildAt(i));
            if (icon != null) {
                return icon;
            }
        }
        return null;
    }

    /** The app's windows over other apps. */
    List<View> overlays() {
        List<View> overlays = new ArrayList<>();
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            if (((WindowManager.LayoutParams) window.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(window);
            }
        }
        return overlays;
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** Finds a shown view by its id name (the app's ids, then android's). */
    public View find(String idName) {
        int[] ids = {app.getResources().getIdentifier(idName, "id", app.getPackageName()),
                app.getResources().getIdentifier(idName, "id", "android")};
        if (ids[0] == 0 && ids[1] == 0) {
            throw new IllegalArgumentException("No id named " + idName);
        }
        for (View root : roots()) {
            for (int id : ids) {
                View view = id == 0 ? null : root.findViewById(id);
                if (view != null && view.isShown()) {
                    return view;
                }
            }
        }
        throw new IllegalStateException("No view " + idName + " on screen");
    }

    public void dump() {
        for (View root : roots()) {
            out.println("== " + (root == (current() == null ? null : current().getWindow().getDecorView())
                    ? current().getClass().getSimpleName() : overlays().contains(root) ? "overlay" : "dialog"));
            dump(root, "");
        }
    }

    private void dump(View view, String indent) {
        if (view.getVisibility() == View.GONE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // an id made in code
            }
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                line.append(" \"").append(text).append('"');
            } else if (((TextView) view).getHint() != null) {
                line.append(" hint=\"").append(((TextView) view).getHint()).append('"');
            }
            if (((TextView) view).getError() != null) {
                line.append(" error=\"").append(((TextView) view).getError()).append('"');
            }
        }
        if (view instanceof CompoundButton) {
            line.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
        }
        if (view instanceof WebView && ((WebView) view).getUrl() != null) {
            line.append(" url=").append(((WebView) view).getUrl());
        }
        if (view.getVisibility() == View.INVISIBLE) {
            line.append(" (invisible)");
        }
        if (!view.isEnabled()) {
            line.append(" (disabled)");
        }
        out.println(line);
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
