/*
 * Hands out a new KernelServletContainer on every call.
 */
package uk.org.synotra.kernel.rs;

import javax.servlet.Servlet;

public class KernelDeployableServlet
{

    public Servlet getServletInstance()
    {
        return new KernelServletContainer();
    }

}
