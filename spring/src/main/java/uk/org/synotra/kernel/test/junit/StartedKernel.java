/*
 * Tells the per-test kernel it has started, logs a banner with the test class and method names,
 * runs the wrapped statement, then stops the kernel even if that statement throws.
 */
package uk.org.synotra.kernel.test.junit;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;

public class StartedKernel
        extends BaseStatement {

    private static final String FMT_START = SEP + "\nUnit Test: %s\n   Method: %s" + SEP;

    private final Class<?> clazz;
    private final FrameworkMethod method;

    public StartedKernel(Class<?> clazz,
                         FrameworkMethod method,
                         CreateKernel createKernel,
                         Statement next) {
        super(createKernel, next);
        this.clazz = clazz;
        this.method = method;
    }

    @Override
    public void evaluate()
            throws Throwable {
        // Lookup using the CreateKernel to fetch the kernel for the test
        UnitTestKernel kernel = getCreateKernel().getKernel();
        // The runner nests this step inside StartKernel and DependencyInjector, so started()
        // follows start and autowiring and comes just before the test method; any throwable is
        // logged and rethrown.
        try {
            getLog().info("Started");
            kernel.started();
            try {
                getLog().info(FMT_START, clazz.getName(), method.getName());
                getNext().evaluate();
                getLog().info(SEP);
            } finally {
                getLog().info("Stop");
                kernel.stop();
            }
        } catch (Throwable t) {
            throw logThrowable(t);
        }
    }
}
