/*
 * Reads the store path, type and password system properties for the JSSE keystore and truststore
 * and exposes them through two shared instances. Each nested holder class builds its instance when
 * first used, so a property set after that call is never seen. A store counts as present only when
 * both its path and password are set.
 */
package uk.org.synotra.kernel.module.util;

import java.io.File;

/**
 * A few methods that get certain keystore/truststore system properties.
 */
public final class KeystoreUtil
{

    public static KeystoreUtil getKeystore()
    {
        return Key.getInstance();
    }

    public static KeystoreUtil getTruststore()
    {
        return Trust.getInstance();
    }

    /**
     * True only when both the path and password properties are set. The type may still be null.
     */
    private final boolean present;
    private final String store;
    private final File storeFile;
    private final String type;
    private final String password;

    private KeystoreUtil( final String store,
                          final String type,
                          final String password )
    {
        // The arguments are property names. Each field holds that property's current value, or
        // null if it is unset.
        this.store = System.getProperty( store );
        this.type = System.getProperty( type );
        this.password = System.getProperty( password );

        present = this.store != null && this.password != null;

        // This is null unless present. For example, a path set with no password gives null here.
        storeFile = present ? new File( this.store ) : null;
    }

    public String getPassword()
    {
        return password;
    }

    public String getStore()
    {
        return store;
    }

    public File getStoreFile()
    {
        return storeFile;
    }

    public String getType()
    {
        return type;
    }

    public boolean isStorePresent()
    {
        return present;
    }

    /**
     * This can differ from isStorePresent: a password with no path is true here but false there.
     */
    public boolean isPasswordPresent()
    {
        return password != null;
    }

    public boolean isTypePresent()
    {
        return type != null;
    }

    private static final class Key
    {

        private static final String KS_STORE = "javax.net.ssl.keyStore";
        private static final String KS_PASSWORD = "javax.net.ssl.keyStorePassword";
        private static final String KS_TYPE = "javax.net.ssl.keyStoreType";

        /**
         * The arguments are passed in constructor order (store, type, password), not in the order
         * the constants are declared.
         */
        private static final KeystoreUtil instance = new KeystoreUtil( KS_STORE, KS_TYPE, KS_PASSWORD );

        public static KeystoreUtil getInstance()
        {
            return instance;
        }

    }

    private static final class Trust
    {

        private static final String KS_STORE = "javax.net.ssl.trustStore";
        private static final String KS_PASSWORD = "javax.net.ssl.trustStorePassword";
        private static final String KS_TYPE = "javax.net.ssl.trustStoreType";

        private static final KeystoreUtil instance = new KeystoreUtil( KS_STORE, KS_TYPE, KS_PASSWORD );

        public static KeystoreUtil getInstance()
        {
            return instance;
        }

    }

}
