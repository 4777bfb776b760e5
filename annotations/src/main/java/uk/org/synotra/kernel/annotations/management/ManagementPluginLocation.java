package uk.org.synotra.kernel.annotations.management;

/**
 * Enumeration of possible locations on the Adminitrative pages a plugin can be
 * placed on.
 *
 */
public enum ManagementPluginLocation
{

    /**
     * Declaration order fixes ordinal() and compareTo(), so reordering these constants changes
     * both.
     */
    TITLEBAR_CENTER,
    TITLEBAR_RIGHT,
    MENUBAR_LEFT,
    MENUBAR_RIGHT,
    LEFT_COLUMN,
    CENTRE_COLUMN_TOP,
    CENTRE_COLUMN_BOTTOM,
    CENTRE_COLUMN_FLOAT_RIGHT,
    RIGHT_COLUMN,
    FOOTER;
}
