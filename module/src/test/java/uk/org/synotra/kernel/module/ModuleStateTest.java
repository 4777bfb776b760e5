/*
 * Tests how each ModuleState visits modules: which state changes it makes, which module callbacks
 * it runs, and in what order. Every Rec module writes its callbacks into one shared log. So each
 * test can check both the calls made and the state each module is left in, including when one
 * callback throws.
 */
package uk.org.synotra.kernel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static uk.org.synotra.kernel.module.ModuleState.*;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import uk.org.synotra.kernel.module.core.ModuleConfiguration;

public class ModuleStateTest
{

    /** Calls of every module, as "name:call". */
    private final List<String> log = new ArrayList<>();

    @Test
    public void lifeCycleFollowsStatesInOrder() throws Throwable
    {
        Rec m = new Rec( "m", null );
        // A new module has no state, so a STARTING visit is ignored: its state stays null and
        // start is never logged.
        STARTING.visit( m );
        assertNull( m.getModuleState() );

        ModuleState[] visits = { CREATED, CREATED, PARSE_ARGS, STARTING, STARTED, RUNNING, STOPPING, STOPPED };
        // The second CREATED visit logs nothing, so repeating the current state is a no-op.
        // RUNNING runs running() but leaves the state at STARTED.
        ModuleState[] after = { CREATED, CREATED, PARSE_ARGS, STARTING, STARTED, STARTED, STOPPING, STOPPED };
        for( int i = 0; i < visits.length; i++ ) {
            visits[i].visit( m );
            assertEquals( after[i], m.getModuleState() );
        }
        // After STOPPED, a FAILED visit adds nothing to the log.
        FAILED.visit( m );
        assertEquals( Arrays.asList( "m:created", "m:parseArgs", "m:start", "m:started", "m:running", "m:stop", "m:stopped" ),
                      log );
    }

    @Test
    public void failedLeavesStateAndStoppedAcceptsStarting() throws Throwable
    {
        Rec m = new Rec( "m", null );
        for( ModuleState s : new ModuleState[]{ CREATED, PARSE_ARGS, STARTING, FAILED } ) {
            s.visit( m );
        }
        // FAILED ran failed() but kept the state at STARTING, and STOPPED is still accepted from
        // there.
        assertEquals( STARTING, m.getModuleState() );
        STOPPED.visit( m );
        assertEquals( STOPPED, m.getModuleState() );
        assertEquals( Arrays.asList( "m:created", "m:parseArgs", "m:start", "m:failed", "m:stopped" ), log );
    }

    @Test
    public void failureKeepsStateAndStopsTheVisit() throws Throwable
    {
        Rec a = new Rec( "a", null );
        Rec b = new Rec( "b", "parseArgs" );
        Rec c = new Rec( "c", null );
        ArrayDeque<ModuleConfiguration> modules = new ArrayDeque<>( Arrays.asList( a, b, c ) );
        // visitDescending walks the deque from its last element to its first, c then b then a.
        CREATED.visitDescending( modules );
        assertEquals( Arrays.asList( "c:created", "b:created", "a:created" ), log );

        log.clear();
        // visit walks forward. b throws on parseArgs, so c is never reached and the exception
        // reaches the caller.
        assertThrows( IllegalStateException.class, () -> PARSE_ARGS.visit( modules ) );
        assertEquals( Arrays.asList( "a:parseArgs", "b:parseArgs" ), log );
        // a advanced to PARSE_ARGS. b, whose callback threw, keeps CREATED.
        assertEquals( Arrays.asList( PARSE_ARGS, CREATED, CREATED ),
                      Arrays.asList( a.getModuleState(), b.getModuleState(), c.getModuleState() ) );
    }

    @Test
    public void eventsReachOnlyLiveModulesDespiteFailures()
    {
        List<ModuleConfiguration> modules = new ArrayList<>();
        // One module for each listed state, and only the STARTING one throws when it receives an
        // event.
        ModuleState[] states = { null, CREATED, PARSE_ARGS, STARTING, STARTED, STOPPING, STOPPED };
        for( ModuleState s : states ) {
            Rec m = new Rec( String.valueOf( s ), s == STARTING ? "event" : null );
            m.setModuleState( s );
            modules.add( m );
        }
        ModuleState.handleModuleEvent( modules, ModuleEvent.create( EventType.IPC, "sender" ) );
        // Modules with no state, or in CREATED or STOPPED, get no event. The failure in the
        // STARTING module neither stops later modules nor escapes, since this test declares no
        // Throwable.
        assertEquals( Arrays.asList( "PARSE_ARGS:event", "STARTING:event", "STARTED:event", "STOPPING:event" ), log );
    }

    /** Records its calls in the log; the call named by failOn throws after being recorded. */
    private class Rec
            extends AbstractModule
    {

        private final String name;
        /**
         * With failOn null, no call ever throws.
         */
        private final String failOn;

        Rec( String name, String failOn )
        {
            this.name = name;
            this.failOn = failOn;
        }

        private void call( String what )
        {
            // The call is logged before the throw, so a failing callback still shows up in the
            // log.
            log.add( name + ":" + what );
            if( what.equals( failOn ) ) {
                throw new IllegalStateException( what );
            }
        }

        @Override public void created() { call( "created" ); }
        @Override public void parseArgs() { call( "parseArgs" ); }
        @Override public void start() { call( "start" ); }
        @Override public void started() { call( "started" ); }
        @Override public void running() { call( "running" ); }
        @Override public void stop() { call( "stop" ); }
        @Override public void stopped() { call( "stopped" ); }
        @Override public void failed() { call( "failed" ); }
        @Override public <T> void handleModuleEvent( ModuleEvent<T> event ) { call( "event" ); }
    }
}
