/*
 * Builds the main menu's items in a fixed order from pairs of drawable and string resources,
 * resolving each title through the given context. Callers can remove items by drawable id before
 * the list is shown. MenuListAdapter is given this same list object, so any later removal changes
 * what it displays.
 */
package com.ralrelio.babysleepsounds;

import android.content.Context;

import java.util.ArrayList;

/** The main menu's items; MainActivity dispatches on each item's drawable id. */
public class ListMenu {
    public static class ListItem {
        public int listItemImage;
        public String title;

        public ListItem(int listItemImage, String title) {
            this.listItemImage = listItemImage;
            this.title = title;
        }
    }

    public ArrayList<ListItem> menuListArray = new ArrayList<>();

    public ListMenu(Context context) {
        // Each row is a drawable and its title string, and the order of the rows here is the order
        // of the menu.
        int[][] items = {
                {R.drawable.button_menu_share, R.string.menu_share},
                {R.drawable.button_menu_fading_time, R.string.menu_fading_time},
                {R.drawable.button_menu_clock_reminder, R.string.menu_clock_reminder},
                {R.drawable.button_menu_language, R.string.menu_language},
                {R.drawable.button_menu_removeads, R.string.menu_removeads},
                {R.drawable.button_menu_battery_opt, R.string.menu_battery_opt},
                {R.drawable.button_menu_message, R.string.menu_message},
                {R.drawable.button_menu_more_apps, R.string.menu_more_apps},
                {R.drawable.button_menu_licences, R.string.menu_licences},
                {R.drawable.button_menu_like, R.string.menu_like},
                {R.drawable.button_menu_termofuse, R.string.menu_termofuse},
                {R.drawable.button_menu_notifi_permission, R.string.menu_notifi_permission}};
        // Each title is resolved once here, so a language change shows up only in a newly built
        // ListMenu.
        for (int[] item : items) menuListArray.add(new ListItem(item[0], context.getString(item[1])));
    }

    /** Removes every item whose image is drawableId. */
    public void removeItem(int drawableId) {
        // The loop runs backwards, so a removal shifts only indices already checked. A forward
        // loop would skip the item right after each removed one.
        for (int i = menuListArray.size() - 1; i >= 0; i--) {
            if (menuListArray.get(i).listItemImage == drawableId) menuListArray.remove(i);
        }
    }
}
