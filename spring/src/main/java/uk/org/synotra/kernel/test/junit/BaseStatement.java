/*
 * Base for chain steps that need the per-test CreateKernel, through which they reach the kernel
 * factory and kernel once CreateKernel has evaluated.
 */
package uk.org.synotra.kernel.test.junit;

import org.junit.runners.model.Statement;

public abstract class BaseStatement
        extends LogStatement {

    /**
     * Stays null when built with the one-argument constructor until setCreateKernel is called.
     */
    private CreateKernel createKernel;

    protected BaseStatement(Statement next) {
        this(null, next);
    }

    protected BaseStatement(CreateKernel createKernel, Statement next) {
        super(next);
        this.createKernel = createKernel;
    }

    public final CreateKernel getCreateKernel() {
        return createKernel;
    }

    public final void setCreateKernel(CreateKernel createKernel) {
        this.createKernel = createKernel;
    }

}
