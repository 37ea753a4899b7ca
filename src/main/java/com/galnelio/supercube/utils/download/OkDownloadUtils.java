/*
 * Turns an ItemInfo into an OkDownload task and deals with finished files. An APK is handed to the
 * package installer through a FileProvider content URI. A zip is unpacked into gameDir and then
 * deleted. Every result reaches the game through sendToJS as a "KIND|name" text, Base64-encoded on
 * one line, and MyDownloadListener4WithSpeed calls these handlers when a task ends.
 */
package com.galnelio.supercube.utils.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.liulishuo.okdownload.DownloadTask;

import org.egret.egretnativeandroid.EgretNativeAndroid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class OkDownloadUtils {
    private static final String TAG = "OkDownloadUtils";

    /**
     * The folder is savePath's parent and the file name is its last part, so ".../pkg/release.apk"
     * downloads into ".../pkg" as "release.apk".
     */
    public static DownloadTask createDownloadTask(ItemInfo item) {
        File file = new File(item.savePath);
        return new DownloadTask.Builder(item.url, file.getParentFile()).setFilename(file.getName()).build();
    }

    // Opens the package installer on the downloaded APK
    public static void dealAppDownload(Context context, EgretNativeAndroid nativeAndroid, ItemInfo item, String gameDir) {
        // The authority is the package name plus ".fileprovider" and has to match a provider
        // declared in the manifest whose paths cover this file, or FileProvider throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(item.savePath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets a non-Activity context start the installer, and the read grant lets the
        // installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
        // Completion is reported once the installer is opened, not once the app is installed.
        sendToJS(nativeAndroid, "DOWNLOAD_COMPLETE|" + item.pkgName);
    }

    // Unpacks the hotfix zip into the game's cache folder
    public static void dealHotfix(Context context, EgretNativeAndroid nativeAndroid, String zipPath, String gameDir) {
        File zipFile = new File(zipPath);
        // One 8 KB buffer is reused for every entry.
        byte[] buffer = new byte[8192];
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names are resolved under gameDir, so "js/a.js" becomes gameDir/js/a.js.
                File out = new File(gameDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // A zip may list files without their folder entries, so the parent folders are
                // created for each file.
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    int n;
                    // read returns -1 at the end of the entry, which ends the copy.
                    while ((n = in.read(buffer)) > 0)
                        os.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            // Any IOException, including a file that is not a zip, ends the unpacking. Files
            // already written stay, the zip is kept and the game gets DOWNLOAD_ERROR with the
            // zip's file name.
            Log.e(TAG, "unzip " + zipPath + " failed", e);
            sendToJS(nativeAndroid, "DOWNLOAD_ERROR|" + zipFile.getName());
            return;
        }
        // The zip is deleted only after every entry was written.
        zipFile.delete();
        sendToJS(nativeAndroid, "HOTFIX_COMPLETE|" + zipFile.getName());
    }

    static void sendToJS(EgretNativeAndroid nativeAndroid, String message) {
        // NO_WRAP keeps the Base64 text on one line. The receiving side has to decode it back to
        // "KIND|name".
        nativeAndroid.callExternalInterface("sendToJS", Base64.encodeToString(message.getBytes(), Base64.NO_WRAP));
    }
}
