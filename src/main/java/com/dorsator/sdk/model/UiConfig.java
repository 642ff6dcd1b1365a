/*
 * Groups UI settings: menu and overlay item lists, both created empty, a full-screen flag and
 * bounds.
 */
package com.dorsator.sdk.model;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class UiConfig {
    public List<MenuItem> items=new ArrayList<>();
    public List<MenuItem> overlays=new ArrayList<>();
    public boolean fullScreen;
    public Rect bounds;

    UiConfig() {
    }
}
