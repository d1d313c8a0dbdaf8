/*
 * Holds one grid entry: an icon resource ID and its display title.
 */
package com.elberio.cutter.menuactivity;

public class MenuItem {
    public String title;
    public int iconRes;

    public MenuItem(int iconRes, String title) {
        super();
        this.iconRes = iconRes;
        this.title = title;
    }
}
