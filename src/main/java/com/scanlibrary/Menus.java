package com.scanlibrary;

import in.dorsanex.siemens.R;

/**
 * The menus that the scan screens inflate, from the app's resources.
 */
public final class Menus {
    /** The preview's menu: it has no items of its own, the toolbar's back arrow closes it. */
    public static final int preview = R.menu.scan_preview;

    private Menus() {
    }
}
