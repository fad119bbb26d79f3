package com.scanlibrary;

import in.dorsanex.siemens.R;

/**
 * The drawables that the scan screens show, from the app's resources.
 */
public final class Drawables {
    /** The toolbar's back arrow. */
    public static final int navigationIcon = R.drawable.back_arrow;

    private Drawables() {
    }
}
