/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.util.mime;

/**
 * Content types, each with its MIME type.
 */
public enum ContentType
{

    TEXT_HTML( "text/html" );

    private final String mimeType;

    private ContentType( final String mimeType )
    {
        this.mimeType = mimeType;
    }

    public String getMimeType()
    {
        return mimeType;
    }

}
