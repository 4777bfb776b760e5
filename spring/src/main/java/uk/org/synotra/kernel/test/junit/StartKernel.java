/*
 * Starts the per-test kernel, logs a banner with the test class and method names, runs the wrapped
 * statement and stops the kernel afterwards even when the inner steps fail.
 */
package uk.org.synotra.kernel.test.junit;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;

public class StartKernel
        extends BaseStatement {

    private static final String FMT_START = SEP + "\nUnit Test: %s\n   Method: %s" + SEP;

    private final Class<?> clazz;
    private final FrameworkMethod method;

    public StartKernel(Class<?> clazz,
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
        // Any throwable from start, the inner steps or stop is logged and rethrown, so "Fin" is
        // logged only when everything completes normally.
        try {
            getLog().info("Starting");
            kernel.start();
            try {
                getLog().info(FMT_START, clazz.getName(), method.getName());
                getNext().evaluate();
                getLog().info(SEP);
            } finally {
                getLog().info("Stopped");
                kernel.stop();
            }
        } catch (Throwable t) {
            throw logThrowable(t);
        }

        getLog().info("Fin");
    }
}
