/*
 * Autowires bean properties into the test instance captured at construction, using the per-test
 * kernel, then runs the wrapped statement.
 */
package uk.org.synotra.kernel.test.junit;

import org.junit.runners.model.Statement;

public class DependencyInjector
        extends BaseStatement {
    private final Object object;

    public DependencyInjector(CreateKernel createKernel, Statement next, Object object) {
        super(createKernel, next);
        this.object = object;
    }

    @Override
    public void evaluate()
            throws Throwable {

        // On failure the same throwable is logged with a message and rethrown, so the test body
        // never runs.
        try {
            getCreateKernel().getKernel().autowireBeanProperties(object);
        } catch (Throwable t) {
            throw logThrowable("Failed to inject beans into test: %s", t);
        }

        getNext().evaluate();
    }

}
