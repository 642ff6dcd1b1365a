/*
 * One menu entry or tip; every field is a string copied from the init response.
 */
package com.dorsator.sdk.model;

public class MenuItem {
    public String key;
    public String title;
    public String icon;
    public String href;
    public String time;
    public String langs;
    public String tmsEffect;
    public String tmsExpire;
}
