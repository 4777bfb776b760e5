/*
 * Lets an object be told which consumer acts as its parent.
 */
package uk.org.synotra.kernel.messaging;

public interface ParentConsumerListener
{

    void setParentConsumer(Consumer parent);

}
