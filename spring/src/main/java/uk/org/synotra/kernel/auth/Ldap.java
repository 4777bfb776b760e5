/*
 * Reads and replaces LDAP user passwords through JNDI. Each call builds a fresh InitialDirContext
 * from the stored factory, URL, authentication type, principal and credentials. It then looks up
 * the ou context beneath it and reads or modifies the cn entry inside that unit, closing every
 * context it opened. The shorter overloads use the orgUnit field and throw IllegalStateException
 * until setOrgUnit has given it a value.
 */
package uk.org.synotra.kernel.auth;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import uk.org.synotra.logging.Log;
import uk.org.synotra.logging.LogFactory;
import uk.org.synotra.util.string.StringUtils;

public class Ldap
{

    private final Log log = LogFactory.getLog( getClass() );

    private final String initialContextFactory;
    private final String providerUrl;
    private final String authentication;
    private final String principal;
    private final String credentials;
    /**
     * Default organizationalUnit (ou) to use with getCnAttributes, getPassword and setPassword methods.
     */
    private String orgUnit;

    public Ldap( String providerUrl, String principal, String credentials ) {
        this( null,
              providerUrl,
              null,
              principal,
              credentials );
    }

    public Ldap( String providerUrl, String authentication, String principal, String credentials ) {
        this( null,
              providerUrl,
              authentication,
              principal,
              credentials );
    }

    public Ldap( String initialContextFactory,
                 String providerUrl,
                 String authentication,
                 String principal,
                 String credentials )
    {
        // Settings that StringUtils.isStringEmpty flags are rejected here, so every later context
        // has a URL, principal and credentials. An empty factory or authentication falls back to
        // the JDK's LDAP provider and simple bind.
        if( StringUtils.isStringEmpty( providerUrl )
                || StringUtils.isStringEmpty( principal )
                || StringUtils.isStringEmpty( credentials ) )
            throw new IllegalArgumentException( "providerUrl, principal and credentials must not be null" );

        this.initialContextFactory = StringUtils.isStringEmpty( initialContextFactory )
                ? "com.sun.jndi.ldap.LdapCtxFactory"
                : initialContextFactory;

        this.providerUrl = providerUrl;

        this.authentication = StringUtils.isStringEmpty( authentication )
                ? "simple"
                : authentication;

        this.principal = principal;
        this.credentials = credentials;
    }

    private DirContext getDirContext()
            throws NamingException {
        Hashtable<String, String> env = new Hashtable<>();
        env.put( Context.INITIAL_CONTEXT_FACTORY, getInitialContextFactory() );
        env.put( Context.PROVIDER_URL, getProviderUrl() );
        env.put( Context.SECURITY_AUTHENTICATION, getAuthentication() );
        env.put( Context.SECURITY_PRINCIPAL, getPrincipal() );
        env.put( Context.SECURITY_CREDENTIALS, getCredentials() );

        // Opens and binds a new connection on every call, with nothing kept by this class, so the
        // caller owns and must close the result.
        return new InitialDirContext( env );
    }

    public DirContext getContext( Rdn... rdns )
            throws NamingException {
        DirContext ctx = getDirContext();
        if( rdns != null && rdns.length != 0 )
            try {
                // The root context is closed once the lookup returns, but the looked-up context
                // stays open and is the caller's to close. A result that is not a DirContext
                // throws ClassCastException.
                return DirContext.class.cast( ctx.lookup( createLdapName( rdns ) ) );
            }
            finally {
                ctx.close();
            }
        else
            return ctx;
    }

    public static final LdapName createLdapName( Rdn... rdns ) {
        // LdapName orders RDNs right to left, so createLdapName(new Rdn("ou", "people"), new
        // Rdn("cn", "u1")) gives cn=u1,ou=people.
        List<Rdn> list = new ArrayList<>( rdns.length );
        for( Rdn rdn : rdns )
            list.add( rdn );
        return new LdapName( list );
    }

    public Attributes getCnAttributes( String cn )
            throws NamingException {
        if( StringUtils.isStringEmpty( orgUnit ) )
            throw new IllegalStateException( "orgUnit is undefined" );

        return getCnAttributes( cn, orgUnit );
    }

    public Attributes getCnAttributes( String cn, String ou )
            throws NamingException {
        DirContext ctx = null;
        try {
            ctx = getContext( new Rdn( "ou", ou ) );
            // The cn is resolved relative to the ou context, so for ou people the entry read is
            // cn=<cn>,ou=people under the provider URL's base. All of its attributes are returned.
            return ctx.getAttributes( createLdapName( new Rdn( "cn", cn ) ) );
        }
        finally {
            if( ctx != null )
                ctx.close();
        }
    }

    public String getPassword( String cn )
            throws NamingException {
        if( StringUtils.isStringEmpty( orgUnit ) )
            throw new IllegalStateException( "orgUnit is undefined" );
        return getPassword( cn, orgUnit );
    }

    public String getPassword( String cn, String ou )
            throws NamingException {
        Attributes attrs = getCnAttributes( cn, ou );
        if( attrs.size() > 0 ) {
            Attribute attr = attrs.get( "userPassword" );
            // The JDK LDAP provider returns userPassword as bytes; a string value would throw
            // ClassCastException here.
            byte[] passwd = (attr == null) ? null : byte[].class.cast( attr.get() );
            // Decodes with the platform default charset, the same one setPassword encodes with.
            if( passwd != null && passwd.length > 0 )
                return new String( passwd );
        }
        // An entry with no attributes, no userPassword or an empty one is reported like a missing
        // user.
        throw new NameNotFoundException( "User " + cn + " not found" );
    }

    public void setPassword( String cn, String password )
            throws NamingException {
        if( StringUtils.isStringEmpty( orgUnit ) )
            throw new IllegalStateException( "orgUnit is undefined" );
        setPassword( cn, orgUnit, password );
    }

    public void setPassword( String cn, String ou, String password )
            throws NamingException {
        DirContext ctx = null;
        try {
            ctx = getContext( new Rdn( "ou", ou ) );

            log.info( "Setting password for \"%s\"", cn );

            Attributes attrs = new BasicAttributes();
            attrs.put( "userPassword", password.getBytes() );

            // REPLACE_ATTRIBUTE swaps every existing userPassword value for this single one and
            // adds the attribute if the entry lacks it. A null password fails earlier at getBytes.
            ctx.modifyAttributes( createLdapName( new Rdn( "cn", cn ) ),
                                  DirContext.REPLACE_ATTRIBUTE,
                                  attrs );
        }
        finally {
            if( ctx != null )
                ctx.close();
        }
    }

    public String getInitialContextFactory() {
        return initialContextFactory;
    }

    public String getProviderUrl() {
        return providerUrl;
    }

    public String getAuthentication() {
        return authentication;
    }

    public String getPrincipal() {
        return principal;
    }

    public String getCredentials() {
        return credentials;
    }

    public String getOrgUnit() {
        return orgUnit;
    }

    public void setOrgUnit( String orgUnit ) {
        this.orgUnit = orgUnit;
    }

}
