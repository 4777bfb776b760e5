/*
 * Jersey servlet that builds its application from the classes the kernel's post-processor
 * collected. getDefaultResourceConfig starts from an empty config, ignoring props and webConfig,
 * and initiate copies the collected classes into it before handing it to Jersey with
 * KernelComponentProviderFactory, so instances of annotated classes come from kernel beans.
 */
package uk.org.synotra.kernel.rs;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import com.sun.jersey.spi.container.servlet.WebConfig;

import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;

import uk.org.synotra.kernel.Kernel;
import uk.org.synotra.logging.Log;
import uk.org.synotra.logging.LogFactory;

public class KernelServletContainer
        extends ServletContainer
{

    private static final String PROCESSOR_BEAN = "kernel/rest/postProcessor";
    private static final Log log = LogFactory.getLog(KernelServletContainer.class);

    @Override
    protected ResourceConfig getDefaultResourceConfig(Map<String, Object> props, WebConfig webConfig) throws
            ServletException
    {
        return new DefaultResourceConfig();
    }

    @Override
    protected void initiate(ResourceConfig resourceConfig, WebApplication wa)
    {
        try
        {
            Set<Class<?>> classes = ((KernelComponentPostProcessor) Kernel.getInstance()
                                                                          .getBean(PROCESSOR_BEAN))
                    .getClasses();
            log.debug("Discovered %d provider/root classes", classes.size());
            // Only classes the post-processor has seen by now are included, and they must be in
            // the config before wa.initiate builds the application from it.
            resourceConfig.getClasses().addAll(classes);
            log.debug("%d provider/root classes in config", resourceConfig.getClasses().size());

            wa.initiate(resourceConfig, new KernelComponentProviderFactory());
        }
        catch (RuntimeException exc)
        {
            log.error("Exception occurred when intialization", exc);
            throw exc;
        }
    }

}
