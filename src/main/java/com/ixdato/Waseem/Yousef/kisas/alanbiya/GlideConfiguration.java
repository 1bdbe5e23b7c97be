/*
 * A Glide module that makes decoding prefer ARGB_8888 bitmaps, full colour at more memory per
 * pixel, and registers no extra components.
 */
package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(final Context context, final Glide glide) {
    }
}
