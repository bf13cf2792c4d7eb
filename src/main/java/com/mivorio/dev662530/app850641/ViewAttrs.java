package com.mivorio.dev662530.app850641;

/**
 * The attribute sets that the project's own views read in obtainStyledAttributes.
 */
public final class ViewAttrs {
    public static final class Styleable {
        /** 0: aspectRatioMode flags, 1: heightRatio, 2: referenceView, 3: widthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
