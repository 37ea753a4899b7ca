/*
 * Hosts an Egret native game runtime inside an Android activity, passes messages between the
 * game's JavaScript and native services, and runs login, app-update and hotfix downloads. onCreate
 * takes a wake lock and limits downloads to one at a time; then init prepares the runtime, the
 * login SDK and crash reporting before start loads the game page, registers the message handlers
 * and overlays a logo and a notice. The game sends plain-text commands through "sendToNative", and
 * replies go back through "sendToJS" as Base64 strings. Downloads are tracked in two static maps
 * keyed by file name, and download() moves each item through its status codes.
 */
package com.galnelio.supercube;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.galnelio.supercube.ui.PrivateDialog;
import com.galnelio.supercube.utils.AppUtils;
import com.galnelio.supercube.utils.NetworkUtils;
import com.galnelio.supercube.utils.SmallUtils;
import com.galnelio.supercube.utils.download.ItemInfo;
import com.galnelio.supercube.utils.download.MyDownloadListener4WithSpeed;
import com.galnelio.supercube.utils.download.OkDownloadUtils;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.dispatcher.DownloadDispatcher;
import com.m3839.sdk.common.util.ToastUtil;
import com.m3839.sdk.login.HykbLogin;
import com.m3839.sdk.login.bean.HykbUser;
import com.m3839.sdk.login.listener.HykbAntiListener;
import com.m3839.sdk.login.listener.HykbUserListener;
import com.m3839.sdk.login.listener.HykbV2InitListener;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements EasyPermissions.PermissionCallbacks so that storage permission results, forwarded
 * from onRequestPermissionsResult, come back to onPermissionsGranted and onPermissionsDenied.
 */
public class MainActivity extends Activity implements EasyPermissions.PermissionCallbacks {

    /*region Constants*/
    private static final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Request codes tell onPermissionsGranted which task to resume once storage access is granted:
     * the APK update or the hotfix list.
     */
    public static final int REQUEST_WRITE_FOR_NEW_VERSION = 2000;
    public static final int REQUEST_WRITE_FOR_HOT_FIX = 2001;
    /**
     * File name of the update APK, which is also its key in both maps; hotfix zips use their own
     * names, so code that handles only hotfixes skips this key.
     */
    public static final String PKG_NAME = "release.apk";
    /**
     * Static, so download tasks outlive this activity instance within the process; keyed by target
     * file name, and consulted to tell whether the APK or any hotfix is running.
     */
    public static final HashMap<String, DownloadTask> taskMap = new HashMap<>();
    /**
     * A LinkedHashMap keeps insertion order, so downloadHotfixZip walks hotfix entries in the
     * order they were first requested; an entry is created once per file name and reused
     * afterwards.
     */
    public static final LinkedHashMap<String, ItemInfo> itemInfoMap = new LinkedHashMap<>();
    /**
     * Page loaded by the runtime; getFileDirByUrl also derives the runtime's cache folder from its
     * first 19 characters.
     */
    private static final String gameUrl = "http://landofcubes/index.html";
    /*endregion*/

    /*region Variables*/
    private EgretNativeAndroid mNativeAndroid;
    /**
     * Root storage folder chosen by getFileRoot in initNative; APKs go under "/pkg/" and hotfix
     * zips under "/hotfix/", so it must be set before start or any download runs.
     */
    private String preloadPath = "";
    PowerManager.WakeLock mWakeLock;
    private final String TAG = "EgretNative";

    // the game's server: the system property supercube.server points it elsewhere
    private final String server = System.getProperty("supercube.server", "http://203.0.113.10:11447");
    /**
     * Separate ARM and x86 packages; newVersion picks one by the device's primary ABI.
     */
    private final String arm_down_apk_url = server + "/supercube/hykb/release.apk";
    private final String x86_down_apk_url = server + "/supercube/hykb/release_x86.apk";
    /**
     * Base URL for hotfix zips; hotFix appends "<name>.zip" for each requested file.
     */
    private final String zipUrl = server + "/supercube/hykb/";
    /**
     * Kept in a field because the permission prompt is asynchronous, and onPermissionsGranted
     * needs the same list to call hotFix later.
     */
    private String[] hotfixFiles;
    ImageView image;
    LinearLayout.LayoutParams params;
    TextView warning;
    /**
     * Login channel code sent to the game after a successful sign-in; 12 is also the only SDK code
     * that the SignStatus and Signout commands act on.
     */
    private int channel = 12;
    /*endregion*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SmallUtils.init(getApplication());
        MultiDex.install(this);
        // With at most one running download, several requested hotfix zips are fetched one after
        // another, not at the same time.
        DownloadDispatcher.setMaxParallelRunningCount(1);
        if (mWakeLock == null) {
            // A partial wake lock keeps the CPU running; the timed acquire below lets it go by
            // itself after two minutes even if onDestroy never runs.
            mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "supercube:wakelocktag");
            if (mWakeLock != null)
                mWakeLock.acquire(2 * 60 * 1000L /*2 minutes*/);
        }
        init();
        // start relies on init having created the runtime and set preloadPath, so the order of
        // these two calls matters.
        start();
    }

    private void init() {
        initNative();
        initHYKB();
        initBugly();
    }

    private void start() {
        if (mNativeAndroid != null) {
            // If the page cannot be loaded, a toast is shown and nothing else happens: no content
            // view, no message handlers and no logo.
            if (!mNativeAndroid.initialize(gameUrl)) {
                Toast.makeText(this,
                        "Initialize native failed.", Toast.LENGTH_LONG).show();
                return;
            }
            // Must come before showLogo and showWarning, because addContentView places those views
            // above this root layout.
            setContentView(mNativeAndroid.getRootFrameLayout());
            setExternalInterfaces();
            // Removes APK files left from an earlier run before any new update download can begin.
            clearOldPkg();
            showLogo();
            showWarning();
        }
    }

    private void initNative() {
        if (mNativeAndroid == null) {
            mNativeAndroid = new EgretNativeAndroid(this);
            if (!mNativeAndroid.checkGlEsVersion()) {
                Toast.makeText(this, "This device does not support OpenGL ES 2.0.",
                        Toast.LENGTH_LONG).show();
                return;
            }

            /**
             * 显示FPS
             * */
            mNativeAndroid.config.showFPS = false;
            mNativeAndroid.config.fpsLogTime = 30;
            mNativeAndroid.config.disableNativeRender = false;
            mNativeAndroid.config.clearCache = false;
            mNativeAndroid.config.loadingTimeout = 0;
            /**
             * 配置沉浸式模式
             * */
            mNativeAndroid.config.immersiveMode = true;
            /**
             * 延伸屏幕
             * */
            mNativeAndroid.config.useCutout = true;

            /**
             * 指定下载资源的目录
             * */
            preloadPath = getFileRoot(this);
            // The cache folder is set in the runtime config and also kept in preloadPath for the
            // download code.
            mNativeAndroid.config.preloadPath = getFileRoot(this);
        }
    }

    private void initBugly() {
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    private void initHYKB() {
        // Failures are only logged; success needs no action because login is started later by the
        // game's "HYKB" or "SignStatus|12" command.
        HykbLogin.init(this,"YOUR_HYKB_GAME_ID",1,new HykbV2InitListener() {
            @Override
            public void onSucceed() {
            }

            @Override
            public void onFailed(int code, String message) {
                Log.w(TAG, "onInitClick onInitError code:" + code + ",message:" + message);
            }
        });

        HykbLogin.setUserListener(new HykbUserListener() {
            @Override
            public void onSwitchUser(HykbUser hykbUser) {
                ToastUtil.showToast("切换账号成功 user = " + hykbUser.toString());
            }

            @Override
            public void onLoginSucceed(HykbUser hykbUser) {
                // Fields are joined with "|" and Base64-encoded without line wraps; for example,
                // id 42, nick Ann, token t and channel 12 give "SIGNIN|42|Ann|t|12" before
                // encoding.
                String rawString = "SIGNIN|" + hykbUser.getUserId() + "|" + hykbUser.getNick() + "|" + hykbUser.getToken() + "|"+ channel;
                mNativeAndroid.callExternalInterface("sendToJS", Base64.encodeToString(rawString.getBytes(), Base64.NO_WRAP));
            }

            @Override
            public void onLoginFailed(int code, String message) {
                // On login failure the game is told to sign out; the number is passed through as
                // it stands.
                mNativeAndroid.callExternalInterface("sendToJS", Base64.encodeToString("SIGNOUT|2018".getBytes(), Base64.NO_WRAP));
            }
        });

        HykbLogin.setAntiListener(new HykbAntiListener() {
            @Override
            public void onAnti(int code, String message) {
                ToastUtil.showToast(code + ":" + message);
            }
        });

    }

    public void showLogo() {
        // The logo and the warning share one MATCH_PARENT layout object, created by whichever of
        // the two methods runs first.
        if (params == null)
            params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
        // The view is built only once; later calls, such as on the "StartGame" command, just make
        // it visible again.
        if (image == null) {
            params.gravity = Gravity.FILL | Gravity.RELATIVE_LAYOUT_DIRECTION;
            image = new ImageView(this);
            image.setImageResource(R.drawable.logo);
            addContentView(image, params);
        } else image.setVisibility(View.VISIBLE);

    }

    public void showWarning() {
        if (params == null)
            params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
        // The notice is a full-screen TextView whose text sits at the bottom center, so it
        // overlays the logo without moving it.
        if (warning == null) {
            warning = new TextView(this);
            warning.setText("抵制不良游戏 拒绝盗版游戏 注意自我保护 谨防受骗上当\n适度游戏益脑 沉迷游戏伤身 合理安排时间 享受健康生活");
            warning.setTextColor(Color.WHITE);
            warning.setTextSize(12);
            warning.setPadding(30, 8, 30, 30);
            warning.setGravity(Gravity.BOTTOM | Gravity.CENTER);
            warning.setLayoutParams(params);
            addContentView(warning, params);
        } else warning.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the fields to null after hiding, so the next showLogo or showWarning builds and adds
     * fresh views instead of reusing the hidden ones.
     */
    public void hideGameLogo() {
        if (image != null) {
            image.setVisibility(View.GONE);
            image = null;
        }
        if (warning != null) {
            warning.setVisibility(View.GONE);
            warning = null;
        }
    }

    private void setExternalInterfaces() {

        // Main command channel from the game. The checks are separate if statements, not an
        // else-if chain, so every message is tested against each command; prefix commands match
        // with indexOf(...) == 0.
        mNativeAndroid.setExternalInterface("sendToNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Null, empty and whitespace-only messages are dropped before any command
                // matching.
                if (message == null || message.trim().equals("")) return;

                if (message.equals("NewVersion")) {
                    if (EasyPermissions.hasPermissions(MainActivity.this, permissions)) {
                        newVersion();
                    } else {
                        // Do not have permissions, request them now
                        EasyPermissions.requestPermissions(MainActivity.this, "游戏更新需要读写外部存储权限", REQUEST_WRITE_FOR_NEW_VERSION, permissions);
                    }
                }

                if (message.indexOf("Hotfix") == 0) {
                    // Comma-separated list whose first element is the "Hotfix" marker itself; for
                    // example, "Hotfix,a,b" asks for a.zip and b.zip.
                    hotfixFiles = message.split(",");
                    if (EasyPermissions.hasPermissions(MainActivity.this, permissions)) {
                        hotFix(hotfixFiles);
                    } else {
                        // Do not have permissions, request them now
                        EasyPermissions.requestPermissions(MainActivity.this, "游戏更新需要读写外部存储权限", REQUEST_WRITE_FOR_HOT_FIX, permissions);
                    }
                }

                // Replies with one of three states: NETWORK_UNABLE when offline,
                // NETWORK_DOWNLOADING when the APK or any hotfix task is running, and NETWORK_IDLE
                // otherwise.
                if (message.equals("ChkNetWork")) {
                    if (isNetworkConnected()) {
                        if (isApkDownloading() || isHotfixDownloading())
                            mNativeAndroid.callExternalInterface("sendToJS", Base64.encodeToString("NETWORK_DOWNLOADING".getBytes(), Base64.NO_WRAP));
                        else
                            mNativeAndroid.callExternalInterface("sendToJS", Base64.encodeToString("NETWORK_IDLE".getBytes(), Base64.NO_WRAP));
                    } else {
                        mNativeAndroid.callExternalInterface("sendToJS", Base64.encodeToString("NETWORK_UNABLE".getBytes(), Base64.NO_WRAP));
                    }
                }

                if (message.equals("StartGame")) {
                    showLogo();
                    showWarning();
                }

                if (message.equals("StartEnd"))
                    hideGameLogo();

                if (message.equals("ExitGame")) {
                    mNativeAndroid.exitGame();
                    // Ends the whole process right after the runtime exits, so no later lifecycle
                    // callbacks can be relied on.
                    System.exit(0);
                }

                if (message.equals("ReqInstallPermission"))
                    reqInstallPermission();

                // The split uses an escaped pipe because String.split takes a regular expression;
                // only exactly two parts open the link, so a URL that itself contains "|" is
                // ignored.
                if (message.indexOf("ShowAgreement|") == 0) {
                    String[] messageArr = message.split("\\|");
                    if (messageArr.length == 2) {
                        Uri uri = Uri.parse(messageArr[1]);
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }

                }
                if (message.indexOf("ShowPrivacy|") == 0) {
                    String[] messageArr = message.split("\\|");
                    if (messageArr.length == 2) {
                        Uri uri = Uri.parse(messageArr[1]);
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                }

                // Sets the channel before logging in, so a later onLoginSucceed reports 12.
                if (message.equals("HYKB")){
                    channel = 12;
                    hykbLogin();
                }
                if(message.indexOf("SignStatus|") == 0){
                    String[] messageArr = message.split("\\|");
                    if (messageArr.length == 2) {
                        // Integer.parseInt throws NumberFormatException for a non-numeric value,
                        // and nothing here catches it.
                        int sdk = Integer.parseInt(messageArr[1]);
                        if (sdk == 12){
                            hykbLogin();
                        }
                    }
                }
                if(message.indexOf("Signout|") == 0){
                    String[] messageArr = message.split("\\|");
                    if(messageArr.length == 2 ){
                        int sdk = Integer.parseInt(messageArr[1]);
                        if (sdk == 12){
                            hykbLogout();
                        }
                    }
                }
            }
        });

        // The runtime's state and error events are only logged at error level; nothing is sent
        // back to the game.
        mNativeAndroid.setExternalInterface("@onState", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onState: " + message);
            }
        });

        mNativeAndroid.setExternalInterface("@onError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onError: " + message);
            }
        });

        mNativeAndroid.setExternalInterface("@onJSError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onJSError: " + message);
            }
        });

    }

    /**
     * An existing session is sent straight to the game as "HYKB|id|nick|token" with no channel
     * field; otherwise the SDK login UI starts, and its result arrives in the user listener
     * registered in initHYKB.
     */
    public void hykbLogin(){
        if(HykbLogin.getUser() != null){
            HykbUser hykbUser = HykbLogin.getUser();
            String rawString = "HYKB|" + hykbUser.getUserId() + "|" + hykbUser.getNick() + "|" + hykbUser.getToken();
            mNativeAndroid.callExternalInterface("sendToJS", Base64.encodeToString(rawString.getBytes(), Base64.NO_WRAP));
        }else {
            HykbLogin.login(this);
        }
    }

    /**
     * Does nothing when no user is signed in.
     */
    public void hykbLogout(){
        if (HykbLogin.getUser() == null) {
            return;
        }
        HykbLogin.logout(this);
    }

    /**
     * Calling this again for the same APK reuses the stored ItemInfo, so download toggles its
     * state: a second "NewVersion" while it is running pauses it, and a third resumes it.
     */
    public void newVersion() {
        if (chkInstallPermission()) {
            ItemInfo itemInfo;
            if (itemInfoMap.get(PKG_NAME) != null) {
                itemInfo = itemInfoMap.get(PKG_NAME);
            } else {
                // Only a primary ABI of exactly "x86" gets the x86 package; every other ABI gets
                // the ARM one. Both save into "<preloadPath>/pkg/".
                if(Build.SUPPORTED_ABIS[0].equals("x86"))
                    itemInfo = new ItemInfo(x86_down_apk_url, preloadPath + "/pkg/", PKG_NAME);
                else
                    itemInfo = new ItemInfo(arm_down_apk_url, preloadPath + "/pkg/", PKG_NAME);

                itemInfoMap.put(PKG_NAME, itemInfo);
            }
            download(itemInfo);
        } else {
            // The game can answer this by sending "ReqInstallPermission", which opens the system
            // setting for this app.
            mNativeAndroid.callExternalInterface("sendToJS", Base64.encodeToString("NOINSTALLPERMISSION".getBytes(), Base64.NO_WRAP));
        }
    }

    private boolean chkInstallPermission() {
        // Below API 26 installing unknown APKs needs no per-app grant, so the check only applies
        // from Android O onward.
        if (Build.VERSION.SDK_INT < 26)
            return true;
        else
            return getPackageManager().canRequestPackageInstalls();
    }

    private void reqInstallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri packageURI = Uri.parse("package:" + AppUtils.getAppPackageName());
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
            // The result comes back to onActivityResult, which only calls super, so the game must
            // ask for a new version again after the user returns.
            startActivityForResult(intent, 10086);
        }
    }

    private boolean isApkDownloading() {
        // True only if a task has been created for the APK and OkDownload reports it as running;
        // paused or finished tasks count as idle.
        return taskMap.get(PKG_NAME) != null && StatusUtil.getStatus(taskMap.get(PKG_NAME)) == StatusUtil.Status.RUNNING;
    }


    private void clearOldPkg() {
        File dir = new File(preloadPath + "/pkg/");
        if (dir.exists() && dir.isDirectory()) {
            try {
                // listFiles returns null on an I/O error, which the loop turns into the
                // NullPointerException caught below; only direct entries are deleted.
                File[] files = dir.listFiles();
                for (File file : files) {
                    if (file.exists()) {
                        file.delete();
                    }
                }
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        } else {
            Log.i(TAG, "pkg path not exist");
        }
    }


    private void hotFix(String[] hotFixFile) {
        if (hotFixFile != null && hotFixFile.length > 0) {
            String hotfixPath = preloadPath + "/hotfix/";
            File path = new File(hotfixPath);
            // File.delete removes a directory only when it is empty, so existing zips stay; mkdirs
            // then makes sure the folder exists.
            if (path.exists()) {
                path.delete();
            }
            if (!path.exists())
                path.mkdirs();


            // A .nomedia file makes the Android media scanner skip the storage root, so downloaded
            // files stay out of gallery apps.
            File nomediaFile = new File(preloadPath + "/.nomedia");
            if (!nomediaFile.exists()) {
                try {
                    nomediaFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            //download
            for (int i = 1; i < hotFixFile.length; i++) {
                String zipFileName = hotFixFile[i] + ".zip";
                if (MainActivity.itemInfoMap.get(zipFileName) == null) {
                    MainActivity.itemInfoMap.put(zipFileName, new ItemInfo(zipUrl + zipFileName, hotfixPath, zipFileName));
                }
            }

            downloadHotfixZip();
        }
    }

    /**
     * Passes every hotfix entry that is not already started to download: status 0 starts, 2
     * resumes and 3 hands the finished zip to dealHotfix. Running entries are skipped, so a
     * repeated "Hotfix" command does not cancel them.
     */
    private void downloadHotfixZip() {
        for (Map.Entry<String, ItemInfo> entry : itemInfoMap.entrySet()) {
            if (!entry.getKey().equals(PKG_NAME) && entry.getValue().status != 1)
                download(entry.getValue());
        }
    }

    private boolean isHotfixDownloading() {
        for (Map.Entry<String, DownloadTask> entry : taskMap.entrySet()) {
            // Any running task under a key other than the APK name counts as a hotfix download.
            if (StatusUtil.getStatus(entry.getValue()) == StatusUtil.Status.RUNNING && !entry.getKey().equals(PKG_NAME))
                return true;
        }
        return false;
    }

    /*
     *  item info status = 0:not started, status = 1:started, status = 2: paused, status = 3: completed
     */
    private void download(ItemInfo item) {
        if (item != null) {
            // Tasks are created once per file name and reused, so resuming after a cancel enqueues
            // the same task again.
            DownloadTask task = taskMap.get(item.pkgName);
            if (item.status == 0) { //not started, so be ready
                if (task == null) {
                    task = OkDownloadUtils.createDownloadTask(item);
                    taskMap.put(item.pkgName, task);
                }
                // The listener gets the item, the runtime (to report progress to the game) and the
                // runtime's cache folder, for example "<preloadPath>/http/landofcubes/".
                task.enqueue(new MyDownloadListener4WithSpeed(this, item, mNativeAndroid, preloadPath + "/" + getFileDirByUrl()));
                // Set right after enqueue, not when bytes arrive, so a second call before any
                // progress already counts as a cancel.
                item.status = 1;
            } else if (item.status == 1) { // it's donwloading, do cancel
                if (task != null)
                    task.cancel();
                item.status = 2;
            } else if (item.status == 2) { // it's been cancelled, do resume
                if (task != null)
                    task.enqueue(new MyDownloadListener4WithSpeed(this, item, mNativeAndroid, preloadPath + "/" + getFileDirByUrl()));
                item.status = 1;
            } else if (item.status == 3) { //it's been done
                // A finished APK goes to dealAppDownload; any other finished file is treated as a
                // hotfix and handed over by its save path.
                if(item.pkgName.equals(PKG_NAME))
                    OkDownloadUtils.dealAppDownload(this, mNativeAndroid, item, preloadPath + "/" + getFileDirByUrl());
                else
                    OkDownloadUtils.dealHotfix(this,mNativeAndroid,item.savePath,preloadPath + "/" + getFileDirByUrl());
            }
        } else {
            Log.e(TAG, "item info is null");
        }
    }

    private boolean isNetworkConnected() {
        return NetworkUtils.isConnected();
    }


    private static String getFileDirByUrl() {
        String fileDir = gameUrl.substring(0, 19);
        fileDir = fileDir.replaceFirst("://", "/");
        fileDir = fileDir.replace(":", "#0A");
        return fileDir;
    }

    private String getFileRoot(Context context) {
        // Prefers app-specific external storage when it is mounted and available, and falls back
        // to internal app storage otherwise; both are inside this app's own folders.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File external = context.getExternalFilesDir(null);
            if (external != null)
                return external.getAbsolutePath();
        }
        return context.getFilesDir().getAbsolutePath();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mNativeAndroid != null) {
            mNativeAndroid.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mNativeAndroid != null) {
            mNativeAndroid.resume();
            // Tells the game the app came back to the foreground, for example so it can check
            // again for a permission granted in system settings.
            mNativeAndroid.callExternalInterface("sendToJS", Base64.encodeToString("APP_RESUME".getBytes(), Base64.NO_WRAP));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mNativeAndroid != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK: {
                    // Exits the runtime on Back, but the event still goes on to super.onKeyDown.
                    mNativeAndroid.exitGame();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWakeLock != null) {
            // The isHeld check covers the case where the two-minute timeout has already let the
            // lock go.
            if (mWakeLock.isHeld()) mWakeLock.release();
            mWakeLock = null;
        }
        // A tip dialog still showing would outlive its window, so it is dismissed while the
        // activity is destroyed.
        if (PrivateDialog.getInstace().getTipDialog() != null && PrivateDialog.getInstace().getTipDialog().isShowing()) {
            PrivateDialog.getInstace().getTipDialog().dismiss();
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == REQUEST_WRITE_FOR_NEW_VERSION) {
            newVersion();
        } else if (requestCode == REQUEST_WRITE_FOR_HOT_FIX) {
            // Uses the list saved when the "Hotfix" command came in, since the grant arrives
            // later.
            hotFix(hotfixFiles);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        mNativeAndroid.callExternalInterface("sendToJS", Base64.encodeToString("REJECT_PERMISSION".getBytes(), Base64.NO_WRAP));
        // If the user chose not to be asked again, the only way left is the app's settings page,
        // which this dialog opens.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }
}
