package ru.prinoto.stickman.editor2.widget2.popup;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction: its id, title and an optional icon.
 */
public class ActionItem {

    int mActionId;
    String mTitle;
    Drawable mIcon;

    public ActionItem(int actionId, String title, Drawable icon) {
        mActionId = actionId;
        mTitle = title;
        mIcon = icon;
    }
}
