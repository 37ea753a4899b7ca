/*
 * Shows a logo and a fixed warning text over the splash layout, then moves on to AdSplashActivity
 * once consent is recorded as a marker file named .privacy. On first run there is no marker, so a
 * PrivateDialog asks for consent. Agreeing writes the marker and moves on; declining closes all
 * activities and ends the process. Later launches find the marker and move on after 500 ms. The
 * marker is checked and created under the same root from getFileRoot, so consent given once is
 * found on every later launch.
 */
package com.galnelio.supercube.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.leancloud.utils.StringUtil;

import com.galnelio.supercube.R;
import com.galnelio.supercube.toutiao.ui.AdSplashActivity;

import java.io.File;
import java.io.IOException;

public class SplashActivity extends Activity {

    private final static String TAG = "SplashActivity";
    private FrameLayout mSplashContainer;

    /**
     * Created lazily by showLogo and showWarning. The one params object is shared by both views,
     * so each is laid out to fill the window.
     */
    ImageView image;
    TextView warning;
    LinearLayout.LayoutParams params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mSplashContainer = findViewById(R.id.splash_container);

        // The logo is added before the warning, so the warning text is drawn on top of it.
        showLogo();
        showWarning();

        String privacyFilePath = getFileRoot(SplashActivity.this) + "/.privacy";
        if (!chkPrivacyFile(privacyFilePath)) {
            privacy();
        } else {
            // 延后启动广告页
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToAdSplashActivity();
                }
            }, 500);
        }

    }

    /**
     * Adds the logo only on the first call; later calls just make the existing view visible again.
     */
    public void showLogo() {
        if (params == null) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }
        if (image == null) {
            params.gravity = Gravity.TOP | Gravity.START;
            image = new ImageView(this);
            image.setImageResource(R.drawable.logo);
            addContentView(image, params);
        } else {
            image.setVisibility(View.VISIBLE);
        }
    }

    public void showWarning() {
        if (params == null) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }
        // The TextView fills the window, and its gravity puts the two text lines centered at the
        // bottom. Padding values are in pixels.
        if (warning == null) {
            warning = new TextView(SplashActivity.this);
            warning.setText("抵制不良游戏 拒绝盗版游戏 注意自我保护 谨防受骗上当\n适度游戏益脑 沉迷游戏伤身 合理安排时间 享受健康生活");
            warning.setTextColor(Color.WHITE);
            warning.setTextSize(12);
            warning.setPadding(30,8,30,30);
            warning.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            warning.setLayoutParams(params);
            addContentView(warning, params);
        } else {
            warning.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Prefers the app-specific external files directory when storage is mounted and that directory
     * is available. Otherwise it falls back to internal app storage, so the result is never null.
     */
    private String getFileRoot(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File external = context.getExternalFilesDir(null);
            if (external != null) {
                return external.getAbsolutePath();
            }
        }
        return context.getFilesDir().getAbsolutePath();
    }

    private void privacy() {
        // The dialog is shown with an empty message, and its four callbacks drive the rest of the
        // first-run flow.
        PrivateDialog.getInstace().message("").sure("同意并接受").cancle("暂不同意").
                setOnTipItemClickListener(
                        new PrivateDialog.OnTipItemClickListener() {
                            public void cancleClick() {
                                // finishAffinity closes this task's activities, and System.exit
                                // then ends the whole process, so nothing continues past a
                                // refusal.
                                finishAffinity();
                                System.exit(0);
                            }

                            public void sureClick() {
                                // This resolves the same root that onCreate checked, so the marker
                                // created here is the one found on the next launch.
                                String dPath = getFileRoot(getBaseContext());
                                createPrivacyFile(dPath);

                                goToAdSplashActivity();
                            }

                            public void userClick() {
                                // These two callbacks only open a page in whatever app handles
                                // ACTION_VIEW. The dialog and this activity stay as they are.
                                Uri uri = Uri.parse("http://203.0.113.10:11447/agreement.html");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }

                            public void termsClick() {
                                Uri uri = Uri.parse("http://203.0.113.10:11447/supercube/privacy.html");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                        })
                .create(SplashActivity.this);
    }


    /**
     * Makes the directory with a single mkdir if it is absent, then creates an empty marker file
     * only if none exists. An IOException is only printed, and consent is then asked for again on
     * the next launch.
     */
    private void createPrivacyFile(String path) {
        if (!StringUtil.isEmpty(path)) {
            File dFile = new File(path);
            if (!dFile.exists() || !dFile.isDirectory()) {
                dFile.mkdir();
            }
            File privacyFile = new File(path + "/.privacy");
            if (!privacyFile.exists()) {
                try {
                    privacyFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.e(TAG, "can not find dPath value");
        }
    }

    /**
     * Only the file's existence counts; its contents are never read.
     */
    private boolean chkPrivacyFile(String path) {
        return new File(path).exists();
    }

    /**
     * Finishing after starting the next activity removes the splash from the back stack. The 0, 0
     * transition switches screens without animation.
     */
    private void goToAdSplashActivity() {
        Intent intent = new Intent(this, AdSplashActivity.class);
        startActivity(intent);
        mSplashContainer.removeAllViews();
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A dialog that is still showing is dismissed here so it does not outlive this activity's
        // window.
        if (null != PrivateDialog.getInstace().getTipDialog()) {
            if (PrivateDialog.getInstace().getTipDialog().isShowing()) {
                PrivateDialog.getInstace().getTipDialog().dismiss();
            }
        }
        super.onDestroy();
    }

}
