// Stand-in for the game box sign-in SDK's listener (the sign-in service is not part of this build).
package com.m3839.sdk.login.listener;

import com.m3839.sdk.login.bean.HykbUser;

public interface HykbUserListener {
    void onSwitchUser(HykbUser user);

    void onLoginSucceed(HykbUser user);

    void onLoginFailed(int code, String message);
}
