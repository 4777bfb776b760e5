package uk.org.synotra.kernel.module;

import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.org.synotra.kernel.module.core.ModuleConfiguration;

/**
 * An enumeration of the states a {@link Module} can be in.
 * <p>
 * Each state's {@link #visit(ModuleConfiguration)} performs the life cycle call for that state against the
 * supplied {@link ModuleConfiguration}, provided the ModuleConfiguration is in the correct {@link ModuleState}
 * for that call.
 */
public enum ModuleState
{

    /**
     * A module has just been created.
     * <p>
     * Calls created() on a module that has no state yet, then moves it into this state.
     */
    CREATED {
        // Acts only on a module with no state, so a second visit does not call created() again.
        // The state is set after the callback returns, so if created() throws, the state stays
        // null.
        @Override
        public void visit( ModuleConfiguration module ) throws Throwable
        {
            if( module.getModuleState() == null ) {
                module.created();
                module.setModuleState( this );
            }
        }
    },
    /**
     * The module's arguments have been parsed.
     * <p>
     * Calls parseArgs() on the module. Only occurs if within CREATED.
     */
    PARSE_ARGS {
        // Each state only advances from its direct predecessor. A module in any other state is
        // skipped without error. If the callback throws, the previous state is kept.
        @Override
        public void visit( ModuleConfiguration module ) throws Throwable
        {
            if( module.getModuleState() == CREATED ) {
                module.parseArgs();
                module.setModuleState( this );
            }
        }
    },
    /**
     * The module has just been started.
     * <p>
     * Calls start() on the module. Only occurs if within PARSE_ARGS.
     */
    STARTING {
        @Override
        public void visit( ModuleConfiguration module ) throws Throwable
        {
            if( module.getModuleState() == PARSE_ARGS ) {
                module.start();
                module.setModuleState( this );
            }
        }
    },
    /**
     * The module has started.
     * <p>
     * Calls started() on the module. Only occurs if within STARTING.
     */
    STARTED {
        @Override
        public void visit( ModuleConfiguration module ) throws Throwable
        {
            if( module.getModuleState() == STARTING ) {
                module.started();
                module.setModuleState( this );
            }
        }
    },
    /**
     * The module's running state.
     * <p>
     * Calls running() on the module if within STARTED. The module's state is left unchanged.
     */
    RUNNING {
        // The state is not changed, so this visit may repeat while the module stays STARTED.
        @Override
        public void visit( ModuleConfiguration module ) throws Throwable
        {
            if( module.getModuleState() == STARTED ) {
                module.running();
            }
        }
    },
    /**
     * The module is stopping.
     * <p>
     * Calls stop() on the module. Only occurs if within STARTED.
     */
    STOPPING {
        @Override
        public void visit( ModuleConfiguration module ) throws Throwable
        {
            if( module.getModuleState() == STARTED ) {
                module.stop();
                module.setModuleState( this );
            }
        }
    },
    /**
     * The module has now stopped.
     * <p>
     * Calls stopped() on the module only if within STOPPING or STARTING, else NOP.
     */
    STOPPED {
        // STOPPED also accepts STARTING. From there, stopped() runs without stop() ever having
        // been called.
        @Override
        public void visit( ModuleConfiguration module ) throws Throwable
        {
            ModuleState state = module.getModuleState();
            if( state == STARTING || state == STOPPING ) {
                module.stopped();
                module.setModuleState( this );
            }
        }
    },
    /**
     * A module has failed.
     * <p>
     * Calls failed() on the module only if within STARTING or STARTED. The module's state is left unchanged.
     */
    FAILED {
        // The state is not changed, so a later STOPPED visit can still move a module out of
        // STARTING.
        @Override
        public void visit( ModuleConfiguration module ) throws Throwable
        {
            ModuleState state = module.getModuleState();
            if( state == STARTING || state == STARTED ) {
                module.failed();
            }
        }
    };

    /**
     * Performs this state's call against the module. Every state overrides this; the base version throws
     * {@link UnsupportedOperationException}.
     * <p>
     * @param module
     * @throws Throwable
     */
    public void visit( ModuleConfiguration module ) throws Throwable
    {
        throw new UnsupportedOperationException();
    }

    /**
     * The first Throwable is logged at SEVERE under the module's class name and rethrown. Modules
     * after it in the iteration are not visited.
     */
    public void visit( final Iterator<ModuleConfiguration> it )
            throws Throwable
    {
        while( it.hasNext() ) {
            ModuleConfiguration module = it.next();
            try {
                visit( module );
            } catch( Throwable t ) {
                String name = module.getClass().getName();
                Logger.getLogger( name ).log( Level.SEVERE, "Failure in " + name, t );
                throw t;
            }
        }
    }

    public void visit( final Collection<ModuleConfiguration> col )
            throws Throwable
    {
        visit( col.iterator() );
    }

    /**
     * Visits in reverse deque order. If the deque is sorted by boot priority, the highest number
     * is visited first.
     */
    public void visitDescending( final Deque<ModuleConfiguration> deque )
            throws Throwable
    {
        visit( deque.descendingIterator() );
    }

    /**
     * Relays a {@link ModuleEvent} to every module that has a state other than CREATED or STOPPED.
     * <p>
     * Failures in a module's handler are logged and do not stop the relay.
     * <p>
     * @param col
     * @param event
     */
    public static <T> void handleModuleEvent(
            final Collection<ModuleConfiguration> col,
            final ModuleEvent<T> event )
    {
        handleModuleEvent( col.iterator(), event );
    }

    public static <T> void handleModuleEvent(
            final Iterator<ModuleConfiguration> it,
            final ModuleEvent<T> event )
    {
        while( it.hasNext() ) {
            ModuleConfiguration module = it.next();
            ModuleState state = module.getModuleState();
            // Modules in PARSE_ARGS, STARTING, STARTED or STOPPING receive the event. Because
            // Throwable is caught, even an Error from one handler does not stop the others.
            if( state != null && state != CREATED && state != STOPPED ) {
                try {
                    module.handleModuleEvent( event );
                } catch( Throwable t ) {
                    Logger.getLogger( module.getClass().getName() ).log( Level.WARNING, "relayEvent handler failure", t );
                }
            }
        }
    }

}
