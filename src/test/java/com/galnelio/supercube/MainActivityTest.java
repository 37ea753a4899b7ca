/*
 * Each test starts a local HTTP server that serves the files map, sets the supercube.server
 * property to its address, and clears the app's static task and item maps and FileProvider's
 * cache. It then runs Launch.host, leaves an old APK under pkg and launches MainActivity with its
 * engine. Tests act as the game through send, which passes a message to sendToNative, waits with
 * Launch.settle and returns every decoded message sent so far. They check those messages, the
 * files under the external files folder and the intents the activity started.
 */
package com.galnelio.supercube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.content.FileProvider;

import com.galnelio.supercube.utils.download.ItemInfo;
import com.m3839.sdk.login.HykbLogin;
import com.m3839.sdk.login.bean.HykbUser;
import com.m3839.sdk.login.listener.HykbAntiListener;
import com.m3839.sdk.login.listener.HykbUserListener;
import com.sun.net.httpserver.HttpServer;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Maps a request path to the body to serve. A path that is not in the map gets a 404.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private EgretNativeAndroid engine;
    private String root;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // A HEAD reply sends no body (length -1), so Content-Length is set by hand to give the
            // size.
            if (body != null && head) exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || head ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // a large file comes slowly, so that the game can ask while it downloads
                for (int i = 0; body != null && !head && i < body.length; i += 4096) {
                    out.write(body, i, Math.min(4096, body.length - i));
                    if (body.length > 100000) Thread.sleep(20);
                }
            } catch (InterruptedException ignored) {
            }
        });
        server.start();
        System.setProperty("supercube.server", "http://127.0.0.1:" + server.getAddress().getPort());
        // the app's static state outlives a test, the files root does not
        MainActivity.taskMap.clear();
        MainActivity.itemInfoMap.clear();
        // FileProvider keeps a static cache that would still hold paths for an earlier test's
        // files folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Launch.host();
        Context context = RuntimeEnvironment.getApplication();
        root = context.getExternalFilesDir(null).getAbsolutePath();
        new File(root, "pkg").mkdirs();
        // Created before launch, and startConfiguresTheEngineAndShowsTheLogo expects it removed
        // during startup.
        new File(root, "pkg/old.apk").createNewFile();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        engine = ReflectionHelpers.getField(activity, "mNativeAndroid");
    }

    @After
    public void stop() {
        // Sign-in lives in HykbLogin's static state, so logging out keeps it from reaching the
        // next test.
        HykbLogin.logout(activity);
        server.stop(0);
    }

    /**
     * The returned list starts with the launch's APP_RESUME, so a message's first reply is at
     * index 1.
     */
    private List<String> send(String message, long settle) throws InterruptedException {
        engine.interfaces.get("sendToNative").callback(message);
        Launch.settle(settle);
        return Launch.toGame(engine);
    }

    /**
     * There is always at least the launch's APP_RESUME, so the list is never empty here.
     */
    private String last() {
        List<String> messages = Launch.toGame(engine);
        return messages.get(messages.size() - 1);
    }

    /**
     * Builds an in-memory zip with one entry holding the text.
     */
    private static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes());
        }
        return bytes.toByteArray();
    }

    @Test
    public void startConfiguresTheEngineAndShowsTheLogo() {
        assertEquals(root, engine.config.preloadPath);
        assertEquals("running", engine.state);
        assertSame(activity.findViewById(android.R.id.content), engine.getRootFrameLayout().getParent());
        assertTrue(engine.interfaces.keySet().containsAll(List.of("sendToNative", "@onState", "@onError", "@onJSError")));
        assertFalse(new File(root, "pkg/old.apk").exists());
        assertEquals(View.VISIBLE, activity.image.getVisibility());
        assertEquals(View.VISIBLE, activity.warning.getVisibility());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("APP_RESUME", last());
    }

    @Test
    public void chkNetWorkTellsWhetherTheNetworkIsUp() throws Exception {
        // Index 0 is the launch's APP_RESUME, so index 1 is the reply.
        assertEquals("NETWORK_IDLE", send("ChkNetWork", 100).get(1));
        // With no active network, NetworkUtils.isConnected gives false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send("ChkNetWork", 100);
        assertEquals("NETWORK_UNABLE", last());
    }

    @Test
    public void newVersionDownloadsPausesResumesAndInstalls() throws Exception {
        // Both APK names are served because the test does not fix which one the app requests. At
        // 300000 bytes each, they download slowly enough to be interrupted.
        files.put("/supercube/hykb/release.apk", new byte[300000]);
        files.put("/supercube/hykb/release_x86.apk", new byte[300000]);
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The first NewVersion starts the download, the second pauses it (status 2, network idle
        // again) and the third resumes it and waits until it ends.
        send("NewVersion", 300);
        send("ChkNetWork", 100);
        assertEquals("NETWORK_DOWNLOADING", last());
        send("NewVersion", 300);
        assertEquals(2, MainActivity.itemInfoMap.get(MainActivity.PKG_NAME).status);
        send("ChkNetWork", 100);
        assertEquals("NETWORK_IDLE", last());
        List<String> messages = send("NewVersion", 30000);
        // Progress messages have the form DOWNLOAD_PROGRESS|release.apk|percent.
        assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.startsWith("DOWNLOAD_PROGRESS|release.apk|")));
        assertEquals("DOWNLOAD_COMPLETE|release.apk", last());
        assertEquals(300000, new File(root, "pkg/release.apk").length());
        // The installer intent built by dealAppDownload: ACTION_VIEW with the APK MIME type.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void newVersionWithoutInstallPermissionIsRefused() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the right to install packages the app refuses at once and queues nothing.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        send("NewVersion", 100);
        assertEquals("NOINSTALLPERMISSION", last());
        assertTrue(MainActivity.itemInfoMap.isEmpty());
    }

    @Test
    public void hotfixUnpacksIntoTheGameCache() throws Exception {
        // a.zip is large, so that it still downloads when the second request comes, and goes on
        files.put("/supercube/hykb/a.zip", zip("js/a.js", Stream.generate(() -> UUID.randomUUID().toString()).limit(9000).collect(Collectors.joining())));
        // b.zip is tiny, so it finishes quickly once it starts.
        files.put("/supercube/hykb/b.zip", zip("b.json", "{}"));
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The map already holds a finished APK entry, and the hotfix run must not open the
        // installer for it.
        ItemInfo apk = new ItemInfo("unused", root + "/pkg/", MainActivity.PKG_NAME);
        apk.status = 3;
        MainActivity.itemInfoMap.put(MainActivity.PKG_NAME, apk);
        send("Hotfix,a", 300);
        // "Hotfix,a,b" comes while a is still downloading. The exact list requires each hotfix to
        // be reported once, a before b, and nothing else besides progress. a holds 9000 UUIDs,
        // 324000 characters of text.
        List<String> messages = send("Hotfix,a,b", 30000);
        assertEquals(List.of("APP_RESUME", "HOTFIX_COMPLETE|a.zip", "HOTFIX_COMPLETE|b.zip"),
                messages.stream().filter(m -> !m.startsWith("DOWNLOAD_PROGRESS")).collect(Collectors.toList()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Entries are unpacked under http/landofcubes with their inner paths kept.
        assertTrue(new File(root, "http/landofcubes/js/a.js").exists());
        assertTrue(new File(root, "http/landofcubes/b.json").exists());
        // The downloaded zip under hotfix is deleted after unpacking.
        assertFalse(new File(root, "hotfix/a.zip").exists());
    }

    @Test
    public void hotfixThatTheServerLacksOrThatIsNoZipFails() throws Exception {
        files.put("/supercube/hykb/bad.zip", "not a zip".getBytes());
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // "missing" gets a 404 and fails in the download. "bad" downloads but fails when it is
        // unpacked. Names gain ".zip", so "missing" is reported as missing.zip.
        List<String> messages = send("Hotfix,missing,bad", 30000);
        assertTrue(messages.toString(), messages.containsAll(List.of("DOWNLOAD_ERROR|missing.zip", "DOWNLOAD_ERROR|bad.zip")));
        // A failed download puts the item back to status 0.
        assertEquals(0, MainActivity.itemInfoMap.get("missing.zip").status);
    }

    @Test
    public void storagePermissionIsAskedAndItsAnswerFollowed() throws Exception {
        files.put("/supercube/hykb/a.zip", zip("a.txt", "a"));
        // No storage permission is granted in this test, so the app has to ask for it.
        send("Hotfix,a", 100);
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        // Refusing stops the request and sends REJECT_PERMISSION. Allowing on the second request
        // lets the download go on after the answer.
        Launch.answer(activity, false);
        assertEquals("REJECT_PERMISSION", last());
        send("Hotfix,a", 100);
        Launch.answer(activity, true);
        Launch.settle(30000);
        assertEquals("HOTFIX_COMPLETE|a.zip", last());
    }

    @Test
    public void reqInstallPermissionOpensTheSettings() throws Exception {
        // A settle of 0 still runs the looper once, so the intent has been started.
        send("ReqInstallPermission", 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        assertEquals("package:com.galnelio.supercube", intent.getDataString());
    }

    @Test
    public void agreementAndPrivacyOpenTheBrowser() throws Exception {
        send("ShowAgreement|http://127.0.0.1/agreement.html", 0);
        assertEquals("http://127.0.0.1/agreement.html", shadowOf(activity).getNextStartedActivity().getDataString());
        send("ShowPrivacy|http://127.0.0.1/privacy.html", 0);
        assertEquals("http://127.0.0.1/privacy.html", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void startEndHidesTheLogoAndStartGameShowsItAgain() throws Exception {
        send("StartEnd", 0);
        // StartEnd clears the image field itself rather than only hiding the view, and StartGame
        // creates a visible one again.
        assertNull(activity.image);
        send("StartGame", 0);
        assertEquals(View.VISIBLE, activity.image.getVisibility());
        assertEquals(View.VISIBLE, activity.warning.getVisibility());
    }

    @Test
    public void exitGameAndBackExitTheEngine() throws Exception {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("exited", engine.state);
        // The back key has already exited the engine, so the state is reset before ExitGame is
        // tried on its own. ExitGame also calls System.exit, which exits catches.
        engine.state = "running";
        assertTrue(Launch.exits(() -> engine.interfaces.get("sendToNative").callback("ExitGame")));
        assertEquals("exited", engine.state);
    }

    @Test
    public void signInSignOutAndTheSdkNotices() throws Exception {
        String signIn = send("HYKB", 0).get(1);
        // The sign-in reply carries three non-empty fields and ends in 12.
        assertTrue(signIn, signIn.matches("SIGNIN\\|[^|]+\\|[^|]+\\|[^|]+\\|12"));
        String[] user = signIn.split("\\|");
        send("SignStatus|12", 0);
        // While signed in and online, SignStatus returns the same three user fields after HYKB.
        assertEquals("HYKB|" + user[1] + "|" + user[2] + "|" + user[3], last());
        send("Signout|12", 0);
        assertNull(HykbLogin.getUser());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // After signing out with no network, SignStatus returns SIGNOUT|2018.
        send("SignStatus|12", 0);
        assertEquals("SIGNOUT|2018", last());
        ((HykbAntiListener) ReflectionHelpers.getStaticField(HykbLogin.class, "antiListener")).onAnti(1, "play time is up");
        assertEquals("1:play time is up", ShadowToast.getTextOfLatestToast());
        ((HykbUserListener) ReflectionHelpers.getStaticField(HykbLogin.class, "userListener")).onSwitchUser(new HykbUser("7", "nick", "token"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("切换账号成功"));
    }

    @Test
    public void lifecycleReachesTheEngine() {
        controller.pause();
        assertEquals("paused", engine.state);
        controller.resume();
        assertEquals("running", engine.state);
        // APP_RESUME is sent once at launch and once on this resume, so it appears twice.
        assertEquals(2, Collections.frequency(Launch.toGame(engine), "APP_RESUME"));
        // the timed wake lock has run out before the game closes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        controller.pause().stop().destroy();
        // Destroying the activity clears the wake-lock field.
        assertNull(activity.mWakeLock);
    }
}
