/*
 * Holds a menu's id, label and URL, with no accessors.
 */
package com.peldevia.common.model;

public class SysMenu {
    private int menuId;
    private String menuLabel;
    private String menuUrl;
}
