/*
 * One download's URL, name and state. savePath is dir and name joined as plain text, so dir needs
 * a trailing separator.
 */
package com.galnelio.supercube.utils.download;

public class ItemInfo {
    public String url;
    public String pkgName;
    public String savePath;
    // 0: not started, 1: started, 2: paused, 3: completed
    public int status = 0;

    public ItemInfo(String url, String dir, String name) {
        this.url = url;
        this.pkgName = name;
        this.savePath = dir + name;
    }
}
