package com.mivorio.dev662530.app850641;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    /**
     * PREFER_ARGB_8888 favours full colour and alpha at four bytes per pixel, double RGB_565.
     */
    @Override
    public final void a(f_2 builder) {
        // pick one, look up Gilde Javadoc for Decode Format values to decide on what is best for you if you want to have one
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
