/*
 * An unchecked exception for messaging failures. Callers need not catch or declare it, even though
 * the factory methods list it in their throws clauses.
 */
package uk.org.synotra.kernel.messaging;

public class MessagingException
        extends RuntimeException
{

    private static final long serialVersionUID = -8581646362428995974L;

    public MessagingException()
    {
    }

    public MessagingException(String message)
    {
        super(message);
    }

    public MessagingException(Throwable cause)
    {
        super(cause);
    }

    public MessagingException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
