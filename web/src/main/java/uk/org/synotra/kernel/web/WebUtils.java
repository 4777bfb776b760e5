package uk.org.synotra.kernel.web;

import java.io.File;

import uk.org.synotra.util.string.StringUtils;

/**
 * Helpers shared by the web modules.
 */
public final class WebUtils
{

    private WebUtils()
    {
    }

    /**
     * The context path a web application archive is deployed at: its file name without ".war", so "shop.war" gives
     * "/shop".
     */
    public static String extractContextPath( final File war )
    {
        return "/" + StringUtils.stripFileSuffix( war.getName() );
    }

}
