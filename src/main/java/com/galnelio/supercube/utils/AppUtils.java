/*
 * Returns the package name of the Application given to SmallUtils.init.
 */
package com.galnelio.supercube.utils;

public class AppUtils {
    public static String getAppPackageName() {
        return SmallUtils.app.getPackageName();
    }
}
