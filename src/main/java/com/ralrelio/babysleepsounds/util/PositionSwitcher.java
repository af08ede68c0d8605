package com.ralrelio.babysleepsounds.util;

import android.content.Context;

import com.ralrelio.babysleepsounds.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The display order of the additional sounds: their positions sorted by the localized display
 * name (R.array.additional_sounds).
 */
public class PositionSwitcher {
    private final ArrayList<Integer> order = new ArrayList<>();

    public PositionSwitcher(Context context) {
        final String[] names = context.getResources().getStringArray(R.array.additional_sounds);
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        final Collator collator = Collator.getInstance(locale != null ? locale : Locale.getDefault());
        for (int i = 0; i < names.length; i++) {
            order.add(i);
        }
        order.sort((a, b) -> collator.compare(names[a], names[b]));
    }

    public int size() {
        return order.size();
    }

    /** The additional position shown at {@code displayIndex}; -1 when out of range. */
    public int getSwitchedPosition(int displayIndex) {
        return displayIndex >= 0 && displayIndex < order.size() ? order.get(displayIndex) : -1;
    }

    /** The display index of additional position {@code additionalPos}; -1 if none. */
    public int indexOf(int additionalPos) {
        return order.indexOf(additionalPos);
    }
}
