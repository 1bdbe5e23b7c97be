/*
 * Two resource lookups: whether the screen's size class is large or bigger, and the thumbnail
 * dimension converted to whole pixels.
 */
package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that ColumnGridLayoutManager sizes its columns by.
 */
final class DisplayUtils {
    private DisplayUtils() {
    }

    static boolean isLargeScreen(final Context context) {
        // The mask keeps only the size bits of screenLayout, so LARGE and XLARGE both pass the
        // comparison below.
        final int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static int getThumbnailSize(final Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.thumbnail_size);
    }
}
