/*
 * Outermost step of each test's statement chain: evaluate builds the UnitTestKernelFactory from
 * the test class, test name and the bean and parameter maps set beforehand, then runs the rest of
 * the chain, whose steps read the factory and kernel through this object.
 */
package uk.org.synotra.kernel.test.junit;

import java.util.Map;

import uk.org.synotra.kernel.test.TestParam;

public class CreateKernel
        extends LogStatement {
    private final Class<?> clazz;
    private final String testName;
    private Map<String, Class> beanClasses;
    private Map<String, TestParam> params;
    /**
     * Null until evaluate runs, so calling getKernel any earlier throws a NullPointerException.
     */
    private UnitTestKernelFactory kernelFactory;

    public CreateKernel(Class<?> clazz, String testName) {
        super(null);
        this.clazz = clazz;
        this.testName = testName;
    }

    public void setBeanClasses(Map<String, Class> beanClasses, Map<String, TestParam> params) {
        this.beanClasses = beanClasses;
        this.params = params;
    }

    @Override
    public void evaluate()
            throws Throwable {
        kernelFactory = UnitTestKernelFactory.createKernel(clazz, testName, beanClasses, params);
        getNext().evaluate();
    }

    public UnitTestKernelFactory getKernelFactory() {
        return kernelFactory;
    }

    public UnitTestKernel getKernel() {
        return kernelFactory.getKernel();
    }
}
