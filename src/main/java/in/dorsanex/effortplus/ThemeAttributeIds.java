package in.dorsanex.effortplus;

/**
 * Resource IDs of a list of attributes.
 */
public final class ThemeAttributeIds {

    /**
     * Fixed resource id values, which are valid only for the build that generated them.
     */
    public static final int[] ids = {2130968819, 2130968820, 2130968821, 2130968822, 2130968823, 2130968824, 2130968825};
}
