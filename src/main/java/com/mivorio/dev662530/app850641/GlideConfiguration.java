package com.mivorio.dev662530.app850641;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    /**
     * PREFER_ARGB_8888 favours full colour and alpha at four bytes per pixel, double RGB_565.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // pick one, look up Gilde Javadoc for Decode Format values to decide on what is best for you if you want to have one
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
