/*
 * Recolors popup menu titles by wrapping each one in a SpannableString with a foreground color
 * span over its whole length: red for the item whose title equals the localized delete string,
 * ignoring case, and MENU_TEXT_COLOR for the rest.
 */
package com.sc.pianosight.render.helper;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.sc.pianosightfree.R;

public class ColorHelper {
    public static int MENU_TEXT_COLOR = Color.rgb(0, 0, 0);

    public static void setColorForMenu(PopupMenu popupMenu) {
        for (int i = 0; i < popupMenu.getMenu().size(); i++) {
            MenuItem mItem = popupMenu.getMenu().getItem(i);
            SpannableString s = new SpannableString(mItem.getTitle());
            int menuTextColor;
            // Needs ApplicationData.appContext set to resolve the string.
            if (ApplicationData.appContext.getString(R.string.menu_delete).equalsIgnoreCase(mItem.getTitle().toString())) {
                menuTextColor = Color.RED;
            } else {
                menuTextColor = MENU_TEXT_COLOR;
            }
            s.setSpan(new ForegroundColorSpan(menuTextColor), 0, s.length(), 0);
            mItem.setTitle(s);
        }
    }
}
