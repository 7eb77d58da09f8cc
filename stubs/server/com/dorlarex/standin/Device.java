/*
 * Part of the host for the start and the tests: the device's and Android's part of a run under
 * Robolectric, which starts nothing by itself. It gives the device a battery state, an id, the
 * app's permissions and a network; it starts the activities and the service that the app asks
 * for, keeps the activity stack (pausing, resuming, handing back results and new intents for a
 * running singleTask activity), shows the WebView's pages to the app's clients as a browser would,
 * and keeps what the app showed.
 */
package com.dorlarex.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class Device {
    /**
     * The same fixed ANDROID_ID is used on every run, while on a device the value differs from one
     * device to another.
     */
    public static final String DEVICE_ID = "8c2f4a1e90b3d775";

    public final Application app = RuntimeEnvironment.getApplication();
    /** What the app showed and asked for, in order: screens, pages, dialogs, toasts, intents. */
    public final List<String> shown = new ArrayList<String>();
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
    /** Intents that no activity of the app answers (dialler, installer, another app), in order. */
    public final List<Intent> outside = new ArrayList<Intent>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    private final List<Integer> requestCodes = new ArrayList<Integer>();
    private final Map<Object, Boolean> stopped = new IdentityHashMap<Object, Boolean>();
    private final Map<Object, Boolean> seen = new IdentityHashMap<Object, Boolean>();
    private final Map<WebView, String> pages = new IdentityHashMap<WebView, String>();
    private int toasts;

    /** Battery at 3.9 V and 25 °C, the device's id, the app's permissions, a network. */
    public Device prepare() throws Exception {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_VOLTAGE, 3900);
        battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, 250);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        app.sendStickyBroadcast(battery);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Every permission the manifest requests is granted at once, with no prompt. On a device,
        // the user must grant the runtime (dangerous) permissions.
        shadowOf(app).grantPermissions(permissions);
        return this;
    }

    /** The launcher activity of the manifest. */
    public Intent launcher() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        android.content.pm.ActivityInfo info = app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo;
        return intent.setComponent(new ComponentName(info.packageName, info.name));
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) throws Exception {
        return (T) start(intent, -1);
    }

    private Activity start(Intent intent, int requestCode) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> running = runningSingleTask(intent.getComponent());
        if (running != null) {
            return newIntent(running, intent);
        }
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        requestCodes.add(requestCode);
        shown.add("screen: " + cls.getSimpleName());
        controller.setup();
        // the activities below stop once this one shows; one that finishes in its start never shows
        for (int i = 0; i < stack.size() - 1 && !controller.get().isFinishing(); i++) {
            if (stopped.put(stack.get(i), Boolean.TRUE) == null) {
                stack.get(i).stop();
            }
        }
        return controller.get();
    }

    /** The running activity of that component when its launch mode is singleTask, else null. */
    private ActivityController<? extends Activity> runningSingleTask(ComponentName component) throws Exception {
        if (app.getPackageManager().getActivityInfo(component, 0).launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) {
            return null;
        }
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get().getClass().getName().equals(component.getClassName())) {
                return controller;
            }
        }
        return null;
    }

    /** singleTask: the screens above it close, and it gets the intent through onNewIntent. */
    private Activity newIntent(ActivityController<? extends Activity> target, Intent intent) {
        while (stack.get(stack.size() - 1) != target) {
            ActivityController<? extends Activity> above = stack.remove(stack.size() - 1);
            requestCodes.remove(requestCodes.size() - 1);
            above.get().finish();
            if (stopped.remove(above) == null) {
                above.pause().stop();
            }
            above.destroy();
            shown.add("closed: " + above.get().getClass().getSimpleName());
        }
        shown.add("new intent: " + target.get().getClass().getSimpleName());
        boolean wasStopped = stopped.remove(target) != null;
        if (!wasStopped) {
            target.pause();
        }
        target.newIntent(intent);
        if (wasStopped) {
            target.restart().start();
        }
        target.resume();
        return target.get();
    }

    /** The user leaves the app (Home): the screen on top pauses and stops. */
    public void home() {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        top.pause();
        stopped.put(top, Boolean.TRUE);
        top.stop();
        shown.add("home");
    }

    /** Runs the main looper and does Android's part until the condition holds or ms pass. */
    public boolean runUntil(BooleanSupplier condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    public void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        startServices();
        do {
            // an activity that starts another and finishes in its start leaves that one on top
            startActivities();
        } while (shadowOf(app).peekNextStartedActivity() != null);
        closeFinished();
        showPages();
        keepShown();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> controller = services.get(cls);
                if (controller == null) {
                    controller = Robolectric.buildService(cls, intent).create();
                    services.put(cls, controller);
                    shown.add("service: " + cls.getSimpleName());
                }
                // Each start passes start id 1, while Android gives each further start of a
                // running service the next id.
                controller.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                outside.add(intent);
            }
        }
    }

    private void startActivities() throws Exception {
        List<Intent> started = new ArrayList<Intent>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(0, intent);
        }
        Map<Intent, Integer> forResult = new IdentityHashMap<Intent, Integer>();
        for (ActivityController<? extends Activity> controller : stack) {
            ShadowActivity.IntentForResult r;
            while ((r = shadowOf(controller.get()).getNextStartedActivityForResult()) != null) {
                forResult.put(r.intent, r.requestCode);
            }
        }
        for (Intent next : started) {
            ResolveInfo own = next.getComponent() == null ? app.getPackageManager().resolveActivity(next, 0) : null;
            if (own != null && own.activityInfo.packageName.equals(app.getPackageName())) {
                next.setComponent(new ComponentName(own.activityInfo.packageName, own.activityInfo.name));
            }
            ComponentName component = next.getComponent();
            if (component == null || !component.getPackageName().equals(app.getPackageName())
                    && app.getPackageManager().resolveActivity(next, 0) == null) {
                outside.add(next);
                shown.add("intent: " + next);
                continue;
            }
            try {
                Integer code = forResult.get(next);
                start(next, code == null ? -1 : code);
            } catch (ClassNotFoundException e) {
                outside.add(next);
                shown.add("intent: " + next);
            }
        }
    }

    private void closeFinished() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (!activity.isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            ActivityController<? extends Activity> controller = stack.remove(i);
            int requestCode = requestCodes.remove(i);
            shown.add("closed: " + activity.getClass().getSimpleName());
            if (wasTop && !stack.isEmpty()) {
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                controller.pause();
                if (stopped.remove(below) != null) {
                    below.restart().start();
                }
                if (requestCode >= 0) {
                    ShadowActivity shadow = shadowOf(activity);
                    shadowOf(below.get()).callOnActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
                }
                below.resume();
            }
            if (stopped.remove(controller) == null) {
                controller.stop();
            }
            controller.destroy();
        }
    }

    /** A page the app loads into a WebView is shown: its clients hear of it as from a browser. */
    private void showPages() {
        for (ActivityController<? extends Activity> controller : stack) {
            for (WebView view : webViews(controller.get().getWindow().getDecorView())) {
                String url = view.getUrl();
                // A page is reported only when the URL changes, so loading the same URL again
                // reports nothing. A device's WebView reports every load.
                if (url == null || url.equals(pages.get(view))) {
                    continue;
                }
                pages.put(view, url);
                shown.add("page: " + url);
                ShadowWebView shadow = Shadow.extract(view);
                // Progress reaches the chrome client only as 10 and then 100. A device's WebView
                // reports its own progress steps and calls only the clients that are set.
                shadow.getWebChromeClient().onProgressChanged(view, 10);
                shadow.getWebViewClient().onPageStarted(view, url, null);
                shadow.getWebChromeClient().onProgressChanged(view, 100);
                shadow.getWebViewClient().onPageFinished(view, url);
            }
        }
    }

    private void keepShown() {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            shown.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (seen.put(dialog, Boolean.TRUE) == null) {
                CharSequence message = dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : "";
                CharSequence title = dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getTitle() : "";
                shown.add("dialog: " + title + " " + message);
            }
        }
    }

    public static List<WebView> webViews(View view) {
        List<WebView> found = new ArrayList<WebView>();
        if (view instanceof WebView) {
            found.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(webViews(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
}
