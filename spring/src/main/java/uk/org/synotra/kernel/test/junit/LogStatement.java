/*
 * Root of the test statement chain: each step keeps the next statement to run and shares one
 * logger and a helper that logs a throwable between separator lines.
 */
package uk.org.synotra.kernel.test.junit;

import org.junit.runners.model.Statement;

import uk.org.synotra.logging.Log;
import uk.org.synotra.logging.LogFactory;
import uk.org.synotra.util.string.StringUtils;

public abstract class LogStatement
        extends Statement {
    protected static final String SEP = "\n======================================================================";
    protected static final String FMT_THROW = SEP + "\n%s\n";
    private Statement next;
    private final Log log = LogFactory.getLog(UnitTestKernel.class);

    protected LogStatement(Statement next) {
        this.next = next;
    }

    /**
     * Returns this so that a step built with a null next can be linked and returned in one
     * expression.
     */
    public final Statement setNext(Statement next) {
        this.next = next;
        return this;
    }

    protected final Log getLog() {
        return log;
    }

    protected final Throwable logThrowable(Throwable t) {
        return logThrowable(t.getMessage(), t);
    }

    /**
     * Returns t unchanged so callers can write throw logThrowable(...); FMT_THROW is used only
     * when msg is non-empty, otherwise only SEP.
     */
    protected final Throwable logThrowable(String msg, Throwable t) {
        Log logger = getLog();
        logger.error(StringUtils.isStringNotEmpty(msg) ? FMT_THROW : SEP, t, msg);
        logger.error(SEP);
        return t;
    }

    protected final Statement getNext() {
        return next;
    }
}
