package com.scanlibrary;

/**
 * The colours of the scan screens, as colour strings.
 */
public final class Colors {
    /** The action bar: the app's primary colour (dorsanex_primary_color). */
    public static final String actionBar = "#1565C0";

    private Colors() {
    }
}
