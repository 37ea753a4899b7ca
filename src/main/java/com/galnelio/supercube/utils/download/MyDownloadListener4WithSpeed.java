/*
 * Gets OkDownload's callbacks for one ItemInfo and passes the results to the game through
 * OkDownloadUtils.sendToJS. Only progress and taskEnd act, and the other callbacks are left empty.
 * Progress goes out as a whole percent. On completion the item is marked 3, and the file either
 * goes to the package installer, when its name equals MainActivity.PKG_NAME, or is unpacked as a
 * hotfix into gameDir. A failure other than a cancel resets the status to 0 and reports
 * DOWNLOAD_ERROR. A cancel changes nothing.
 */
package com.galnelio.supercube.utils.download;

import android.content.Context;
import android.util.Log;

import com.galnelio.supercube.MainActivity;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;

import org.egret.egretnativeandroid.EgretNativeAndroid;

import java.util.List;
import java.util.Map;

// Tells the game how a download goes, and deals with the file when it is done
public class MyDownloadListener4WithSpeed extends DownloadListener4WithSpeed {
    private static final String TAG = "MyDownloadListener";
    private final Context context;
    /**
     * The item is changed in place, so whoever holds the same object sees the new status.
     */
    private final ItemInfo item;
    private final EgretNativeAndroid nativeAndroid;
    private final String gameDir;

    public MyDownloadListener4WithSpeed(Context context, ItemInfo item, EgretNativeAndroid nativeAndroid, String gameDir) {
        this.context = context;
        this.item = item;
        this.nativeAndroid = nativeAndroid;
        this.gameDir = gameDir;
    }

    @Override
    public void taskStart(DownloadTask task) {
    }

    @Override
    public void connectStart(DownloadTask task, int blockIndex, Map<String, List<String>> requestHeaderFields) {
    }

    @Override
    public void connectEnd(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaderFields) {
    }

    @Override
    public void infoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint, Listener4SpeedAssistExtend.Listener4SpeedModel model) {
    }

    @Override
    public void progressBlock(DownloadTask task, int blockIndex, long currentBlockOffset, SpeedCalculator blockSpeed) {
    }

    @Override
    public void progress(DownloadTask task, long currentOffset, SpeedCalculator taskSpeed) {
        BreakpointInfo info = task.getInfo();
        // A total length of 0 or less means the size is not known yet, and the check also avoids a
        // division by zero. The math is on longs and multiplies first: 150000 of 300000 bytes
        // gives 15000000 / 300000 = 50, while dividing first would give 0.
        if (info != null && info.getTotalLength() > 0)
            OkDownloadUtils.sendToJS(nativeAndroid, "DOWNLOAD_PROGRESS|" + item.pkgName + "|" + info.getTotalOffset() * 100 / info.getTotalLength());
    }

    @Override
    public void blockEnd(DownloadTask task, int blockIndex, BlockInfo info, SpeedCalculator blockSpeed) {
    }

    @Override
    public void taskEnd(DownloadTask task, EndCause cause, Exception realCause, SpeedCalculator taskSpeed) {
        if (cause == EndCause.COMPLETED) {
            item.status = 3;
            // The name alone decides between the APK path and the hotfix path.
            if (item.pkgName.equals(MainActivity.PKG_NAME))
                OkDownloadUtils.dealAppDownload(context, nativeAndroid, item, gameDir);
            else
                OkDownloadUtils.dealHotfix(context, nativeAndroid, item.savePath, gameDir);
        } else if (cause != EndCause.CANCELED) {
            Log.e(TAG, item.pkgName + " ended with " + cause, realCause);
            // 0 marks the item as not started again.
            item.status = 0;
            OkDownloadUtils.sendToJS(nativeAndroid, "DOWNLOAD_ERROR|" + item.pkgName);
        }
    }
}
