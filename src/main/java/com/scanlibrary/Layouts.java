package com.scanlibrary;

import in.dorsanex.siemens.R;

/**
 * The layouts that the scan screens inflate, from the app's resources.
 */
public final class Layouts {
    /** A toolbar (toolbar) over the fragment container (container). */
    public static final int preview = R.layout.scan_preview;
    /** One selectable page: an image (image) with a check box (checkBox). */
    public static final int imageRow = R.layout.scan_image_row;

    private Layouts() {
    }
}
