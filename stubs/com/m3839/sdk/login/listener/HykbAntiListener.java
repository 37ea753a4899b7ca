// Stand-in for the game box sign-in SDK's listener (the sign-in service is not part of this build).
package com.m3839.sdk.login.listener;

public interface HykbAntiListener {
    void onAnti(int code, String message);
}
