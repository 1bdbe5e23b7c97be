package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import com.bumptech.glide.GlideBuilder;

/**
 * Requests PREFER_ARGB_8888 decoding, which uses four bytes per pixel including alpha.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(final GlideBuilder builder) {
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
