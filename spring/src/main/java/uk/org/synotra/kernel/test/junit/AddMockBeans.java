/*
 * Loads a bean definition for each mock name into the per-test kernel, using the mapped class's
 * fully qualified name, then runs the wrapped statement; the runner places this step outside
 * StartKernel, so the definitions are in place before the kernel starts.
 */
package uk.org.synotra.kernel.test.junit;

import java.util.Map;

import org.junit.runners.model.Statement;

public class AddMockBeans
        extends BaseStatement {
    /**
     * Bean name to mock class; being a map, each name is loaded once.
     */
    private final Map<String, Class> beanClasses;

    public AddMockBeans(CreateKernel createKernel, Statement next, Map<String, Class> beanClasses) {
        super(createKernel, next);
        this.beanClasses = beanClasses;
    }

    @Override
    public void evaluate()
            throws Throwable {
        UnitTestKernel kernel = getCreateKernel().getKernel();

        // Replace mocks
        for (Map.Entry<String, Class> entry : beanClasses.entrySet()) {
            kernel.loadBeanDefinition(entry.getKey(), entry.getValue().getName());
        }

        getNext().evaluate();
    }

}
