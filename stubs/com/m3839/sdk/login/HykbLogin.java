// Stand-in for the game box sign-in SDK (a sign-in service, not rebuilt here): login signs in a local
// guest account for this device with a fresh token, or fails when the device has no network.
package com.m3839.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.m3839.sdk.login.bean.HykbUser;
import com.m3839.sdk.login.listener.HykbAntiListener;
import com.m3839.sdk.login.listener.HykbUserListener;
import com.m3839.sdk.login.listener.HykbV2InitListener;

import java.util.UUID;

public class HykbLogin {
    private static HykbUserListener userListener;
    private static HykbAntiListener antiListener;
    private static HykbUser user;

    public static void init(Activity activity, String gameId, int orientation, HykbV2InitListener listener) {
        listener.onSucceed();
    }

    public static void setUserListener(HykbUserListener listener) {
        userListener = listener;
    }

    public static void setAntiListener(HykbAntiListener listener) {
        antiListener = listener;
    }

    public static HykbUser getUser() {
        return user;
    }

    public static void login(Activity activity) {
        NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            userListener.onLoginFailed(-1, "no network");
            return;
        }
        String id = String.valueOf(UUID.nameUUIDFromBytes(String.valueOf(
                Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)).getBytes()));
        user = new HykbUser(id, "guest-" + id.substring(0, 8), UUID.randomUUID().toString());
        userListener.onLoginSucceed(user);
    }

    public static void logout(Activity activity) {
        user = null;
    }
}
