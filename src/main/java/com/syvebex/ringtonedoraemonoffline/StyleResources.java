package com.syvebex.ringtonedoraemonoffline;

/** The attribute arrays that the app's own views read from their layouts. */
final class StyleResources {
    static final class ResourceStyles {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
