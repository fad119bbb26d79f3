package com.scanlibrary;

import in.dorsanex.siemens.R;

/**
 * The view ids that the scan screens look up, from the app's resources.
 */
public final class Ids {
    public static final int container = R.id.container;
    public static final int toolbar = R.id.toolbar;
    public static final int image = R.id.image;
    public static final int checkBox = R.id.checkBox;

    private Ids() {
    }
}
