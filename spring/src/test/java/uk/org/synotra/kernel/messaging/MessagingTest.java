/*
 * Exercises the messaging factory inside a test kernel. It covers turn-by-turn delivery on a queue
 * next to broadcast on a topic, and the errors for a name reused across types and for an unknown
 * destination. It also covers registering beans as consumers through Consumes, their removal on
 * stop, and the externalized form of SimpleMessage. Recorder, a consumer that keeps each payload,
 * is the base of the listeners.
 */
package uk.org.synotra.kernel.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.FatalBeanException;

import uk.org.synotra.kernel.SpringKernel;
import uk.org.synotra.kernel.annotations.Bean;
import uk.org.synotra.kernel.annotations.messaging.Consumes;
import uk.org.synotra.kernel.messaging.impl.DestinationImpl;
import uk.org.synotra.kernel.messaging.impl.config.ConsumesBeanPostProcessor;
import uk.org.synotra.kernel.test.junit.KernelClassRunner;

@RunWith(KernelClassRunner.class)
public class MessagingTest
{

    private SpringKernel kernel;
    private MessagingFactory messagingFactory;

    public void setKernel( SpringKernel kernel )
    {
        this.kernel = kernel;
    }

    public void setMessagingFactory( MessagingFactory messagingFactory )
    {
        this.messagingFactory = messagingFactory;
    }

    @Test
    public void queueAndTopic()
    {
        Destination queue = messagingFactory.createQueue( "queue" );
        Destination topic = messagingFactory.createTopic( "topic" );
        PostOffice postOffice = messagingFactory.getPostOffice();
        // The post office returns the same Destination object that creation returned.
        assertSame( queue, postOffice.getDestination( "queue" ) );
        Recorder a = new Recorder();
        Recorder b = new Recorder();
        // a joins each destination before b, which makes a the queue's first member and fixes the
        // turn order.
        for( Destination destination : new Destination[]{ queue, topic } ) {
            postOffice.addConsumer( destination, a );
            postOffice.addConsumer( destination, b );
        }
        for( int i = 0; i < 4; i++ ) {
            messagingFactory.send( new SimpleMessage<>( queue, i ) );
        }
        messagingFactory.send( new SimpleMessage<>( topic, "all" ) );
        // Queue messages 0 to 3 alternate starting with a, so a gets the even ones and b the odd
        // ones, while the topic message reaches both.
        assertEquals( Arrays.asList( 0, 2, "all" ), a.payloads );
        assertEquals( Arrays.asList( 1, 3, "all" ), b.payloads );

        try {
            // The name queue already belongs to a queue, so registering a topic under it throws
            // instead of returning the queue.
            messagingFactory.createTopic( "queue" );
            fail( "a topic took the queue's name" );
        }
        catch( MessagingException ex ) {
            // the name is a queue's
        }
        try {
            // This DestinationImpl is never registered, and lookup goes by name, so nowhere has no
            // mailbox.
            messagingFactory.send( new SimpleMessage<>( new DestinationImpl( "nowhere", DestinationType.QUEUE ), 0 ) );
            fail( "sent to an unknown destination" );
        }
        catch( MessagingException ex ) {
            // no such destination
        }
    }

    @Test
    public void consumes()
    {
        try {
            // Applying the Consumes processor to a bean whose destination does not exist fails
            // with FatalBeanException.
            kernel.<ConsumesBeanPostProcessor>getBean( "consumesBeanPostProcessor" )
                    .postProcessAfterInitialization( new UnknownListener(), "unknownListener" );
            fail( "consumer of an unknown destination created" );
        }
        catch( FatalBeanException ex ) {
            // The Destination unknownDestination does not exist
        }

        // The topic must exist before listener is created, which is why Listener is lazy and
        // fetched only after this line.
        Destination topic = messagingFactory.createTopic( "listened" );
        Listener listener = kernel.getBean( "listener" );
        messagingFactory.send( new SimpleMessage<>( topic, "before stop" ) );
        // Stop takes the listener off the topic, so the second send reaches no one; it does not
        // throw, because a topic with no members delivers nothing.
        kernel.stop();
        messagingFactory.send( new SimpleMessage<>( topic, "after stop" ) );
        assertEquals( Arrays.asList( "before stop" ), listener.payloads );
    }

    @Test
    public void simpleMessageWrittenAndRead()
            throws Exception
    {
        // from and to differ in both name and type, so swapping them on read would fail the
        // asserts.
        SimpleMessage<String> message = new SimpleMessage<>( new DestinationImpl( "from", DestinationType.QUEUE ),
                                                             new DestinationImpl( "to", DestinationType.TOPIC ),
                                                             "payload" );
        message.setId( UUID.randomUUID() );
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try( ObjectOutputStream out = new ObjectOutputStream( bytes ) ) {
            // Calling writeExternal directly leaves only what the message writes in the stream,
            // and readExternal reads it back into a message made with the no-argument constructor.
            message.writeExternal( out );
        }
        SimpleMessage<String> read = new SimpleMessage<>();
        read.readExternal( new ObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ) );
        assertEquals( message.getId(), read.getId() );
        assertEquals( message.getFrom(), read.getFrom() );
        assertEquals( message.getTo(), read.getTo() );
        assertEquals( "payload", read.getPayload() );
    }

    public static class Recorder
            implements Consumer
    {

        /**
         * Payloads in the order received; they are appended on the sender's thread.
         */
        final List<Object> payloads = new ArrayList<>();

        @Override
        public <T> void consumeMessage( Message<T> message )
        {
            payloads.add( message.getPayload() );
        }

    }

    // Lazy, as its topic is only created by the test
    @Bean( name = "listener", lazyInit = true )
    @Consumes( "listened" )
    public static class Listener
            extends Recorder
    {
    }

    @Consumes( "unknownDestination" )
    public static class UnknownListener
            extends Recorder
    {
    }

}
