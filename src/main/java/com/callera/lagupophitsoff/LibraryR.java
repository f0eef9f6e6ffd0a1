package com.callera.lagupophitsoff;

/**
 * Resource ids that library-style views read. They point at the app's generated R, whose
 * styleable entries are ordered by attribute id.
 */
final class LibraryR {
    private LibraryR() {
    }

    static final class styleable {
        /** 0 = adjust flags, 1 = height ratio, 2 = target view id, 3 = width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private styleable() {
        }
    }
}
