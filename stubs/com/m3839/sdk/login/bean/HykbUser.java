// Stand-in for the game box sign-in SDK's user (the sign-in service is not part of this build).
package com.m3839.sdk.login.bean;

public class HykbUser {
    private final String userId;
    private final String nick;
    private final String token;

    public HykbUser(String userId, String nick, String token) {
        this.userId = userId;
        this.nick = nick;
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public String getNick() {
        return nick;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "HykbUser{userId=" + userId + ", nick=" + nick + "}";
    }
}
