package uk.org.synotra.kernel.test.junit;

import java.lang.reflect.AnnotatedElement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.annotation.Resources;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

import uk.org.synotra.kernel.test.MockBean;
import uk.org.synotra.kernel.test.MockBeans;
import uk.org.synotra.kernel.test.RequiredBeans;
import uk.org.synotra.kernel.test.TestBean;
import uk.org.synotra.kernel.test.TestBeans;
import uk.org.synotra.kernel.test.TestParam;
import uk.org.synotra.kernel.test.TestParams;
import uk.org.synotra.test.SynotraClassRunner;

/**
 * A runner that provides a Kernel for each of the tests within the specified unit test.
 * <p>
 * To use this runner declare:
 * <p>
 * <pre>
 * &#064;RunWith(KernelClassRunner.class)
 * public class ..
 * </pre>
 * <p>
 * When the kernel is loaded, beans named by {@link Resource} and {@link Resources} annotations on the test class,
 * its fields and methods are loaded, and the following annotations are used at the class and method levels.
 * <ul>
 * <li>
 * If you want specific beans to be replaced with mocks, then define them using {@link MockBean}
 * or {@link MockBeans}.</li>
 * <li>
 * If you wish to source specific beans within the environment for use within the unit test then define them using
 * {@link TestBean} or {@link TestBeans}.</li>
 * <li>
 * If you need your own beans to load in order for the test to work, then declare them using
 * {@link RequiredBeans}.</li>
 * </ul>
 */
public class KernelClassRunner<T>
        extends SynotraClassRunner<T> {
    /**
     * Set by createTest and read by withTestInjection, so it holds the instance created for the
     * method whose block is being built.
     */
    private transient T test;

    public KernelClassRunner(Class<T> clazz)
            throws InitializationError {
        super(clazz);
    }

    /**
     * Set up a more complex method block for the test.
     *
     * @param method The test method that will be executed
     * @return The {@link Statement} to execute
     */
    @Override
    protected Statement methodBlock(FrameworkMethod method) {
        // This is called to launch each test method. The CreateKernel is called before each of the other statements
        // so that it will set up the kernel factory to be used by each of the others
        Statement statement = super.methodBlock(method);

        // Each test method gets its own CreateKernel, and with it its own kernel factory.
        CreateKernel createKernel = new CreateKernel(getTestClass().getJavaClass(), testName(method));

        // Each call wraps the previous statement, so the last one added runs first. At run time
        // the order is CreateKernel, AddBeans, AddMockBeans, additional statements, StartKernel,
        // DependencyInjector, StartedKernel, then the test.
        statement = withStartedKernel(method, createKernel, statement);
        // This reads the test field now, so it relies on super.methodBlock having already created
        // the instance through createTest.
        statement = withTestInjection(createKernel, statement);
        statement = withStartKernel(method, createKernel, statement);
        statement = withAdditionalStatements(method, createKernel, statement);
        statement = withMockBeans(method, createKernel, statement);
        statement = withRequiredBeans(method, createKernel, statement);

        // CreateKernel is built with no next statement. It is linked here as the outermost
        // statement, so the factory exists before any other statement asks for it.
        statement = createKernel.setNext(statement);

        return statement;
    }

    /**
     * Create the test and save it. This allows us to access it within the kernel as each test is executed
     *
     * @return The test to execute
     * @throws Exception
     */
    @Override
    protected T createTest()
            throws Exception {
        // Kept so that the statement chain built in methodBlock can autowire this instance.
        test = (T) super.createTest();
        return test;
    }

    /**
     * Add a statement that injects and autowires beans into the test.
     *
     * @param createKernel The instance to use to fetch the UnitTestKernel for the test
     * @param statement    The parent statement
     * @return A statement to set
     */
    protected Statement withTestInjection(CreateKernel createKernel, Statement statement) {
        // The test instance is autowired by the kernel before the actual test is run (by the parent statement).
        return new DependencyInjector(createKernel, statement, test);
    }

    /**
     * Add a statement that starts the kernel.
     * <p>
     * Some statements rely on the kernel being started so {@link #withStartedKernel(org.junit.runners.model.FrameworkMethod, uk.org.synotra.kernel.test.junit.CreateKernel, org.junit.runners.model.Statement)} is called before
     * this one.
     * <p>
     * This may be done before {@link #withTestInjection(uk.org.synotra.kernel.test.junit.CreateKernel, org.junit.runners.model.Statement)}
     *
     * @param method       The test method that is executing
     * @param createKernel The instance to use to fetch the UnitTestKernel for the test
     * @param statement    The parent statement
     * @return A statement to set
     */
    protected Statement withStartKernel(FrameworkMethod method,
                                        CreateKernel createKernel,
                                        Statement statement) {
        // StartKernel wraps DependencyInjector and StartedKernel, so the kernel is running before
        // the test is autowired.
        return new StartKernel(getTestClass().getJavaClass(), method, createKernel, statement);
    }

    /**
     * Add a statement that tells the kernel it has been started
     *
     * @param method       The test method that is executing
     * @param createKernel The instance to use to fetch the UnitTestKernel for the test
     * @param statement    The parent statement
     * @return A statement to set
     */
    protected Statement withStartedKernel(FrameworkMethod method,
                                          CreateKernel createKernel,
                                          Statement statement) {
        // This is the innermost kernel statement. It runs after injection, just before the test.
        return new StartedKernel(getTestClass().getJavaClass(), method, createKernel, statement);
    }

    /**
     * Intentional override point to allow sub classes of this runner to add additional steps to the run process.
     *
     * @param method       The test method that is executing
     * @param createKernel The instance to use to fetch the UnitTestKernel for the test
     * @param statement    The parent statement
     * @return A statement to set
     */
    protected Statement withAdditionalStatements(FrameworkMethod method,
                                                 CreateKernel createKernel,
                                                 Statement statement) {
        // Returns the statement unchanged. Statements added here run after the mock beans are
        // loaded and before the kernel starts.
        return statement;
    }

    /**
     * Add annotated {@link Resource} members to the set
     *
     * @param beans Set to add the bean names to
     * @param aes   Elements to scan
     */
    protected void getResources(Set<String> beans,
                                AnnotatedElement... aes) {
        // Iterate through each element
        for (AnnotatedElement ae : aes) {
            if (ae instanceof Class) {
                Class superclass = ((Class) ae).getSuperclass();
                // Stops climbing at superclasses whose name starts with java.lang, such as Object.
                // The superclass is scanned before the class itself.
                if (superclass != null && !superclass.getName().startsWith("java.lang")) {
                    // Recurse into this class
                    getResources(beans, superclass);
                }
            }

            // Add singular per instance
            Resource resource = ae.getAnnotation(Resource.class);
            if (resource != null) {
                beans.add(resource.name());
            }

            // Multiple resources
            Resources resources = ae.getAnnotation(Resources.class);
            if (resources != null) {
                for (Resource res : resources.value()) {
                    beans.add(res.name());
                }
            }
        }
    }

    /**
     * Collects TestBean and TestParam declarations by name. Superclasses are scanned first, so a
     * subclass entry with the same name replaces the inherited one.
     */
    protected void getTestBeans(Map<String, Class> beanClasses,
                                Map<String, TestParam> params,
                                AnnotatedElement... aes) {
        // Iterate through each element
        for (AnnotatedElement ae : aes) {
            if (ae instanceof Class) {
                Class superclass = ((Class) ae).getSuperclass();
                if (superclass != null && !superclass.getName().startsWith("java.lang")) {
                    // Recurse into this class
                    getTestBeans(beanClasses, params, superclass);
                }
            }

            // Add singular per instance
            TestBean testBean = ae.getAnnotation(TestBean.class);
            if (testBean != null) {
                beanClasses.put(testBean.name(), testBean.use());
            }

            // Add repeated per instance
            TestBeans testBeans = ae.getAnnotation(TestBeans.class);
            // Entries from TestBeans are put after the single TestBean, so they win on a shared
            // name. The same holds for TestParams below.
            if (testBeans != null) {
                for (TestBean bean : testBeans.value()) {
                    beanClasses.put(bean.name(), bean.use());
                }
            }

            // Add singular per instance
            TestParam param = ae.getAnnotation(TestParam.class);
            if (param != null) {
                params.put(param.name(), param);
            }

            // Add repeated per instance
            TestParams testParams = ae.getAnnotation(TestParams.class);
            if (testParams != null) {
                for (TestParam p : testParams.value()) {
                    params.put(p.name(), p);
                }
            }
        }
    }

    /**
     * Unlike the other scanners this takes one element. A Method is not a Class, so only a class
     * climbs its superclasses.
     */
    protected void getRequiredBeans(Set<String> beans, AnnotatedElement ae) {
        if (ae instanceof Class) {
            Class superclass = ((Class) ae).getSuperclass();
            if (superclass != null && !superclass.getName().startsWith("java.lang")) {
                // Recurse into this class
                getRequiredBeans(beans, superclass);
            }
        }

        RequiredBeans rb = ae.getAnnotation(RequiredBeans.class);
        if (rb != null) {
            beans.addAll(Arrays.asList(rb.value()));
        }
    }

    /**
     * Allow User to specify specific beans that are required on top of the beans, parameters and overrides
     *
     * @param method       The test method that will be executed
     * @param createKernel The instance to use to fetch the UnitTestKernel for the test
     * @param statement    The parent statement
     * @return A statement to set
     */
    protected Statement withRequiredBeans(FrameworkMethod method,
                                          CreateKernel createKernel,
                                          Statement statement) {
        Class clazz = getTestClass().getJavaClass();

        // Get the beans the user has requested
        Set<String> beans = new HashSet<String>();

        getRequiredBeans(beans, clazz);
        getRequiredBeans(beans, method.getMethod());

        // Get the resource beans
        getResources(beans, clazz);
        // getFields and getMethods return only public members, including inherited ones, so only
        // those are scanned for Resource.
        getResources(beans, clazz.getFields());
        getResources(beans, clazz.getMethods());

        // Add test beans
        Map<String, Class> beanClasses = new HashMap<String, Class>();
        Map<String, TestParam> params = new HashMap<String, TestParam>();
        getTestBeans(beanClasses, params, clazz);
        // The method is scanned after the class, so method-level declarations replace class-level
        // ones of the same name.
        getTestBeans(beanClasses, params, method.getMethod());

        // Test beans and parameters are also loaded by name.
        beans.addAll(beanClasses.keySet());
        beans.addAll(params.keySet());

        // Done before the empty check, so CreateKernel always receives the maps even when there is
        // nothing to add.
        createKernel.setBeanClasses(beanClasses, params);

        // No AddBeans statement is added when there are no names.
        if (beans.isEmpty()) {
            return statement;
        }

        // Names are passed in HashSet order, so their load order is not fixed.
        return new AddBeans(createKernel, statement, beans.toArray(new String[beans.size()]));
    }

    /**
     * Follows the same rules as getTestBeans: superclasses are scanned first, and later puts win
     * on a shared name.
     */
    protected void getMockBeans(Map<String, Class> beanClasses, AnnotatedElement... aes) {
        // Iterate through each element
        for (AnnotatedElement ae : aes) {
            if (ae instanceof Class) {
                Class superclass = ((Class) ae).getSuperclass();
                if (superclass != null && !superclass.getName().startsWith("java.lang")) {
                    // Recurse into this class
                    getMockBeans(beanClasses, superclass);
                }
            }

            // Add singular per instance
            MockBean mockBean = ae.getAnnotation(MockBean.class);
            if (mockBean != null) {
                beanClasses.put(mockBean.name(), mockBean.use());
            }

            // Add repeated per instance
            MockBeans mockBeans = ae.getAnnotation(MockBeans.class);
            if (mockBeans != null) {
                for (MockBean bean : mockBeans.value()) {
                    beanClasses.put(bean.name(), bean.use());
                }
            }
        }
    }

    /**
     * Add beans that need to be mocked for a specified unit test
     *
     * @param method       The test method that will be executed
     * @param createKernel The instance to use to fetch the UnitTestKernel for the test
     * @param statement    The parent statement
     * @return A statement to set
     */
    protected Statement withMockBeans(FrameworkMethod method,
                                      CreateKernel createKernel,
                                      Statement statement) {
        Map<String, Class> beanClasses = new HashMap<String, Class>();

        getMockBeans(beanClasses, getTestClass().getJavaClass());
        // Method-level mocks replace class-level ones with the same name.
        getMockBeans(beanClasses, method.getMethod());

        // No statement is added when nothing is mocked.
        if (beanClasses.isEmpty()) {
            return statement;
        }

        return new AddMockBeans(createKernel, statement, beanClasses);
    }


}
