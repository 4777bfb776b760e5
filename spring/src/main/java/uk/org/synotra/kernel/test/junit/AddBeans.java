/*
 * Registers a fixed list of bean names with the test's kernel factory, then runs the wrapped
 * statement; CreateKernel must have evaluated first so that the factory exists.
 */
package uk.org.synotra.kernel.test.junit;

import org.junit.runners.model.Statement;

public class AddBeans
    extends BaseStatement
{

    private final String[] names;

    public AddBeans( CreateKernel createKernel, Statement next, String[] names )
    {
        super( createKernel, next );
        this.names = names;
    }

    @Override
    public void evaluate()
        throws Throwable
    {
        getCreateKernel().getKernelFactory().addBeans( names );
        getNext().evaluate();
    }

}
