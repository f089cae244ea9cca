/*
 * Builds a vertical list of text rows inside a PopupWindow. Each addActionItem appends a row that
 * captures its position and action id. show drops the window below an anchor. A tap on a row calls
 * the current listener, if any, then dismisses the window. The listener is read at tap time, so
 * setting it after show still takes effect.
 */
package ru.prinoto.stickman.editor2.widget2.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A small popup list of actions shown under an anchor view. A tap on an action reports it to the
 * listener and closes the popup.
 */
public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context mContext;
    private final PopupWindow mWindow;
    private final LinearLayout mList;
    private OnActionItemClickListener mListener;

    public QuickAction(Context context) {
        mContext = context;
        mList = new LinearLayout(context);
        mList.setOrientation(LinearLayout.VERTICAL);
        // The last argument makes the popup focusable, so it takes focus while shown.
        mWindow = new PopupWindow(mList, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
    }

    /**
     * 0 shows the popup without animation, any other style as the system's dialogs.
     */
    public void setAnimStyle(int style) {
        // Any non-zero value maps to the dialog animation, so 1 and 5 give the same result; the
        // given style itself is never applied.
        mWindow.setAnimationStyle(style == 0 ? 0 : android.R.style.Animation_Dialog);
    }

    public void addActionItem(final ActionItem item) {
        // The row's index at the moment it is added: the first item gets 0 and the third gets 2.
        // The click listener keeps this value.
        final int pos = mList.getChildCount();
        TextView row = new TextView(mContext);
        row.setText(item.mTitle);
        row.setTextColor(Color.WHITE);
        row.setPadding(24, 16, 24, 16);
        // A null icon leaves the row with no left drawable.
        row.setCompoundDrawablesWithIntrinsicBounds(item.mIcon, null, null, null);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener the tap is only dropped, and the popup still closes.
                if (mListener != null) {
                    mListener.onItemClick(QuickAction.this, pos, item.mActionId);
                }
                mWindow.dismiss();
            }
        });
        mList.addView(row);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mListener = listener;
    }

    public void show(View anchor) {
        mWindow.showAsDropDown(anchor);
    }
}
