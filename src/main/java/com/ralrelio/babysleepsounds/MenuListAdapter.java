package com.ralrelio.babysleepsounds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Rows of the main menu (layout with menuItemImage and menuItemTitle). It shares the menu's list,
 * so items removed from the ListMenu disappear from the adapter too.
 */
public class MenuListAdapter extends ArrayAdapter<ListMenu.ListItem> {
    private final int layoutResId;

    public MenuListAdapter(Context context, int layoutResId, ListMenu menu) {
        super(context, layoutResId, menu.menuListArray);
        this.layoutResId = layoutResId;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
        ListMenu.ListItem item = getItem(position);
        if (item != null) {
            ((ImageView) view.findViewById(R.id.menuItemImage)).setImageResource(item.listItemImage);
            ((TextView) view.findViewById(R.id.menuItemTitle)).setText(item.title);
        }
        return view;
    }
}
