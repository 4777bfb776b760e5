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

/**
 * This is a class that can retrieve user information from an LDAP server.
 *
 */
public class Ldap
{
    private final Log log = LogFactory.getLog(getClass());
    private final String initialContextFactory;
    private final String providerUrl;
    private final String authentication;
    private final String principal;
    private final String credentials;
    private String orgUnit;

    public Ldap(String providerUrl, String principal, String credentials)
    {
        this(null,
                providerUrl,
                null, // "simple"
                principal, credentials
        );
    }

    public Ldap(String providerUrl, String authentication, String principal, String credentials)
    {
        this(null,
                providerUrl,
                authentication,
                principal, credentials
        );
    }

    /**
     * Constructor
     *
     *
     * @param initialContextFactory The InitialContextFactory, or null to use "com.sun.jndi.ldap.LdapCtxFactory"
     * @param providerUrl The LDAP URL
     * @param authentication The authentication to be used or null for "simple"
     * @param principal The user
     * @param credentials The user's password
     */
    public Ldap(String initialContextFactory,
            String providerUrl,
            String authentication,
            String principal, String credentials)
    {
        if (StringUtils.isStringEmpty(providerUrl)
                || StringUtils.isStringEmpty(principal)
                || StringUtils.isStringEmpty(credentials)
                )
            throw new IllegalArgumentException("providerUrl, principal and credentials must not be null");

        this.initialContextFactory = StringUtils.isStringEmpty(initialContextFactory)
                ? "com.sun.jndi.ldap.LdapCtxFactory" : initialContextFactory;
        this.providerUrl = providerUrl;
        this.authentication = StringUtils.isStringEmpty(authentication) ? "simple" : authentication;
        this.principal = principal;
        this.credentials = credentials;
    }

    /**
     * Return the unclosed {@link DirContext}
     *
     * @return a fresh, unbound {@link DirContext}
     * @throws NamingException on any JNDI error
     */
    private DirContext getDirContext() throws NamingException
    {
        Hashtable<String, String> environment = new Hashtable<String, String>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, getInitialContextFactory());
        environment.put(Context.PROVIDER_URL, getProviderUrl());
        environment.put(Context.SECURITY_AUTHENTICATION, getAuthentication());
        environment.put(Context.SECURITY_PRINCIPAL, getPrincipal());
        environment.put(Context.SECURITY_CREDENTIALS, getCredentials());

        DirContext ctx = new InitialDirContext(environment);
        return ctx;
    }

    /**
     * Return a {@link DirContext} which has been bound to the contex path.
     *
     * You must remember to close this once you've finished it.
     *
     * @param path path to bind to
     * @return a fresh {@link DirContext}
     * @throws NamingException on any JNDI error
     */
    public DirContext getContext(Rdn... path) throws NamingException
    {
        DirContext ctx = getDirContext();
        if (path != null && path.length != 0) {
            try {
                return DirContext.class.cast(ctx.lookup(createLdapName(path)));
            }
            finally {
                ctx.close();
            }
        }
        return ctx;
    }

    public static final LdapName createLdapName(Rdn... rdn)
    {
        List<Rdn> l = new ArrayList<Rdn>(rdn.length);
        for (Rdn r: rdn)
            l.add(r);
        return new LdapName(l);
    }

    public Attributes getCnAttributes(String username) throws NamingException
    {
        if (StringUtils.isStringEmpty(orgUnit))
            throw new IllegalStateException("orgUnit is undefined");
        return getCnAttributes(username, orgUnit);
    }

    public Attributes getCnAttributes(String username, String orgUnit) throws NamingException
    {
        DirContext ctx = null;
        try {
            ctx = getContext(new Rdn("ou", orgUnit));
            return ctx.getAttributes(createLdapName(new Rdn("cn",username)));
        }
        finally {
            if (ctx != null)
                ctx.close();
        }
    }

    public String getPassword(String username) throws NamingException
    {
        if (StringUtils.isStringEmpty(orgUnit))
            throw new IllegalStateException("orgUnit is undefined");
        return getPassword(username, orgUnit);
    }

    public String getPassword(String username, String orgUnit) throws NamingException
    {
        final String CLEAR = "{CLEAR}";
        Attributes attr = getCnAttributes(username, orgUnit);
        if (attr.size() > 0) {
            Attribute userPassword = attr.get("userPassword");
            byte[] pwbytes = userPassword == null ? null : (byte[]) userPassword.get();
            if (pwbytes != null
                    && pwbytes.length > 0) {
                String pw = new String(pwbytes);
                if (pw.startsWith(CLEAR))
                    pw = pw.substring(CLEAR.length());
                return pw;
            }
        }
        throw new NameNotFoundException("User " + username + " not found");
    }

    /**
     * Set the password details for a specific user. This user must already exist.
     *
     * @param username username to set the password for. This must already exist.
     * @param password password to be set
     * @throws NamingException on any JNDI error
     */
    public void setPassword(String username, String password) throws NamingException
    {
        if (StringUtils.isStringEmpty(orgUnit))
            throw new IllegalStateException("orgUnit is undefined");
        setPassword(username, orgUnit, password);
    }

    public void setPassword(String username, String orgUnit, String password) throws NamingException
    {
        DirContext ctx = null;
        try {
            ctx = getContext(
                    new Rdn("ou", orgUnit)
            );

            log.info("Setting password for \"%s\"", username);

            Attributes newAttr = new BasicAttributes();
            newAttr.put("userPassword", password.getBytes());

            ctx.modifyAttributes(createLdapName(new Rdn("cn", username)), DirContext.REPLACE_ATTRIBUTE, newAttr);
        }
        finally {
            if (ctx != null)
                ctx.close();
        }
    }

    /**
     * @return the InitialContextFactory class name used for the connection
     */
    public String getInitialContextFactory() {
        return initialContextFactory;
    }

    /**
     * @return the connection url
     */
    public String getProviderUrl() {
        return providerUrl;
    }

    /**
     * @return the authentication type ("simple" by default)
     */
    public String getAuthentication() {
        return authentication;
    }

    /**
     * @return the connection user
     */
    public String getPrincipal() {
        return principal;
    }

    /**
     * @return the connection user password
     */
    public String getCredentials() {
        return credentials;
    }

    public String getOrgUnit()
    {
        return orgUnit;
    }

    public void setOrgUnit(String orgUnit)
    {
        this.orgUnit = orgUnit;
    }

}
