/*
 * Drives the app end to end. host sets up the device, the launcher activity starts, the privacy
 * dialog is answered, then each activity the app starts is followed until MainActivity. After
 * that, each message from the messages property goes to the engine's sendToNative callback. After
 * each one a new permission request is answered and the looper runs briefly, and a final long
 * settle lets downloads finish. The read index counts the game messages already printed, so each
 * print shows only new ones. MainActivityTest reuses host, answer, exits, settle and toGame.
 */
package com.galnelio.supercube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.StatusUtil;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start, with Robolectric as the Android host: it does the system's part, starts the launcher
 * activity and each activity that the app starts in turn, and prints what each screen shows. What the
 * user and the game do comes from the system properties privacy, permissions and messages (README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        host();
        Context context = RuntimeEnvironment.getApplication();
        // Only the value "deny" refuses. When the property is unset or has any other value,
        // permissions and install requests are allowed.
        boolean allow = !"deny".equals(System.getProperty("permissions"));
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(allow);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class comes from the manifest's launch intent, and setup runs create, start
        // and resume.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        show(activity);
        // The step runs only when the latest dialog is still showing, otherwise the run goes
        // straight on to the activity chain.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + describe(dialog.getWindow().getDecorView()));
            // The label must equal a button's text exactly, because find compares the whole text.
            String choice = "decline".equals(System.getProperty("privacy")) ? "暂不同意" : "同意并接受";
            System.out.println("user presses " + choice);
            // Declining may call System.exit. exits catches it, and the run stops there.
            if (exits(() -> find(dialog.getWindow().getDecorView(), choice).performClick())) {
                System.out.println("the app ends (System.exit)");
                return;
            }
        }
        // Follows the chain of started activities, for example a splash page to MainActivity. null
        // means the app started nothing of its own, which ends the run.
        while (activity != null && !(activity instanceof MainActivity))
            show(activity = next(activity));
        if (activity == null) return;
        EgretNativeAndroid engine = ReflectionHelpers.getField(activity, "mNativeAndroid");
        int read = print(activity, engine, 0);
        ShadowActivity.PermissionsRequest asked = null;
        String messages = System.getProperty("messages", "");
        // Messages are separated by ';'. An empty property gives no messages, where splitting ""
        // would give one empty message.
        for (String message : messages.isEmpty() ? new String[0] : messages.split(";")) {
            System.out.println("game -> app: " + message);
            if (exits(() -> engine.interfaces.get("sendToNative").callback(message))) {
                System.out.println("the app ends (System.exit), engine " + engine.state);
                return;
            }
            read = print(activity, engine, read);
            // Requests are compared by identity, so each new request is answered exactly once and
            // with the same choice as the permissions property.
            if (shadowOf(activity).getLastRequestedPermission() != asked) {
                asked = shadowOf(activity).getLastRequestedPermission();
                System.out.println("user answers " + (allow ? "allow" : "deny"));
                answer(activity, allow);
            }
            // 300 ms is under 1000, so this waits only for the time, whether or not downloads run.
            settle(300);
            read = print(activity, engine, read);
        }
        // With 60000 the wait ends early once no download task is running or pending.
        settle(60000);
        print(activity, engine, read);
    }

    /** The system's part: the manifest's providers, mounted storage with free space, OpenGL ES 2.0. */
    public static void host() throws Exception {
        // The root path gets 2^20 blocks in total, 2^20 free and 2^20 available.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 is 2.0.
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        // Creates and attaches every provider the manifest declares, each with its own
        // ProviderInfo.
        for (ProviderInfo provider : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
    }

    /** The user's answer to the app's last permission request. */
    public static void answer(Activity activity, boolean allow) {
        // This must follow a permission request, since it answers the last one recorded.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granting comes before the callback, so checks the app makes inside
        // onRequestPermissionsResult already see the permission.
        if (allow) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same result.
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Whether the action ends the app with System.exit, which is caught here so that the run goes on. */
    @SuppressWarnings("removal")
    public static boolean exits(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        // This manager allows every permission but turns System.exit into a SecurityException that
        // unwinds the action. Any other SecurityException from the action also counts as an exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            // The earlier manager comes back even when the action throws something else.
            System.setSecurityManager(previous);
        }
    }

    /** Starts the activity that this one started, if it is one of the app's. */
    public static Activity next(Activity activity) throws Exception {
        // The looper runs first, so a startActivity that was posted has happened before the intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // An intent without a component, such as a browser view, is not followed.
        if (intent == null || intent.getComponent() == null) return null;
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Runs the main looper a while; with a longer time, until no download runs or the time is up. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        boolean running = true;
        // The condition is checked before the sleep and the looper runs once more afterwards, so
        // even settle(0) sleeps 50 ms and runs the looper once. settle(300) waits for the time
        // only, and settle(30000) stops at 30 s or as soon as no task is running or pending.
        while (running) {
            running = System.currentTimeMillis() < end && (millis < 1000 || running());
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean running() {
        // Both RUNNING and PENDING count as still working.
        for (DownloadTask task : MainActivity.taskMap.values())
            if (StatusUtil.getStatus(task) == StatusUtil.Status.RUNNING || StatusUtil.getStatus(task) == StatusUtil.Status.PENDING)
                return true;
        return false;
    }

    /** The messages that the app sent to the game, decoded. */
    public static List<String> toGame(EgretNativeAndroid engine) {
        List<String> decoded = new ArrayList<>();
        // Each entry is decoded from just after its first ':', so anything before the colon is
        // dropped.
        for (String sent : engine.sent)
            decoded.add(new String(Base64.decode(sent.substring(sent.indexOf(':') + 1), Base64.NO_WRAP)));
        return decoded;
    }

    /**
     * Prints the game messages from index from onward and every started-activity intent not yet
     * taken, then returns the total, which the next call passes back in.
     */
    private static int print(Activity activity, EgretNativeAndroid engine, int from) {
        List<String> messages = toGame(engine);
        for (String message : messages.subList(from, messages.size()))
            System.out.println("app -> game: " + message);
        // getNextStartedActivity removes each intent as it returns it, so the loop empties the
        // list and a later next() finds nothing.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
            System.out.println("app starts " + started);
        return messages.size();
    }

    private static void show(Activity activity) {
        if (activity != null)
            System.out.println("screen: " + activity.getClass().getSimpleName() + " " + describe(activity.getWindow().getDecorView()));
    }

    /** The images and texts that the view shows. */
    public static String describe(View view) {
        // Invisible and gone views are left out together with all their children.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Subclasses such as Button show their own class name, for example [Button "…"].
        if (view instanceof TextView) return "[" + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"]";
        // An ImageView without a drawable adds nothing.
        if (view instanceof ImageView) return ((ImageView) view).getDrawable() == null ? "" : "[image]";
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            text.append(describe(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    /**
     * Searches depth first in child order and returns the first TextView whose whole text matches,
     * visible or not. contentEquals also matches styled text. No match gives null.
     */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
