/*
 * Holds the Application that AppUtils and NetworkUtils read, so init must run first.
 */
package com.galnelio.supercube.utils;

import android.app.Application;

public class SmallUtils {
    static Application app;

    public static void init(Application application) {
        app = application;
    }
}
