// Stand-in for the game box SDK's toast helper (the sign-in SDK is not part of this build).
package com.m3839.sdk.common.util;

import android.app.AppGlobals;
import android.widget.Toast;

public class ToastUtil {
    public static void showToast(String message) {
        Toast.makeText(AppGlobals.getInitialApplication(), message, Toast.LENGTH_SHORT).show();
    }
}
