// Stand-in for the maker's image helpers (not served here): an ImageView tag for asynchronous loads.
package com.medio.myutilities;

import android.widget.ProgressBar;

/** Tag of a list row's ImageView: the row position the load was started for and its spinner. */
public class ImageHolder {
    public final int position;
    public final ProgressBar progressBar;

    public ImageHolder(int position, ProgressBar progressBar) {
        this.position = position;
        this.progressBar = progressBar;
    }
}
