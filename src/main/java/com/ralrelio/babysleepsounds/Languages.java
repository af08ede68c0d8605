package com.ralrelio.babysleepsounds;

/** The languages the app is translated into: codes and their native names, in the same order. */
public class Languages {
    public final String[] codes = {"en", "de", "pl"};
    public final String[] names = {"English", "Deutsch", "Polski"};

    /** Index of the language code, or -1 if it is not supported. */
    public int indexOf(String code) {
        if (code == null) return -1;
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equalsIgnoreCase(code)) return i;
        }
        return -1;
    }
}
