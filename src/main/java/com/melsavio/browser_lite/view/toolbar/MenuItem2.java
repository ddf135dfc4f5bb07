/*
 * Holds one menu entry as resource names for its title string and icon drawable, plus a layout
 * type. It is Serializable, and lists of it are saved and read back under "menu_sort".
 */
package com.melsavio.browser_lite.view.toolbar;

import java.io.Serializable;

/**
 * 菜单item数据
 */

public class MenuItem2 implements Serializable {
    /**
     * item的文字资源名
     */
    private String titleKey;
    /**
     * item的图片资源名
     */
    private String iconKey;
    /**
     * 类型0，普通，1，下载器
     */
    private int type;


    public MenuItem2(String titleKey, String iconKey) {
        this.titleKey = titleKey;
        this.iconKey = iconKey;
    }



    /**
     * type stays 0 unless it is set.
     */
    public MenuItem2() {
    }

    public String getTitleKey() {
        return titleKey;
    }

    public String getIconKey() {
        return iconKey;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
