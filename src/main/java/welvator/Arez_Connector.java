/*
 * Adds Arez reactivity to the Welvator connector: the connector state becomes an observable value,
 * the synchronized flag becomes a cached computed value, and each state-changing method runs its
 * superclass body inside an Arez action. Every instance owns a ComponentKernel that tracks its
 * lifecycle, and each public entry point checks that lifecycle when API invariant checks are on.
 * The constructor's order is fixed: build the kernel, create the observable and computable, mark
 * the component constructed, run the superclass postConstruct, then mark it ready. Disposal goes
 * through the kernel or the native component, which runs the pre-dispose step and then disposes
 * the reactive elements.
 */
package welvator;

import arez.Arez;
import arez.ArezContext;
import arez.Component;
import arez.ComputableValue;
import arez.Disposable;
import arez.ObservableValue;
import arez.component.ComponentObservable;
import arez.component.DisposeNotifier;
import arez.component.internal.ComponentKernel;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.realityforge.braincheck.Guards;

/**
 * Arez-enhanced subclass of the Welvator connector.
 * The connector state and the synchronized flag are exposed as reactive elements and the
 * state-changing methods are wrapped in Arez actions.
 */
final class Arez_Connector
  extends Connector
  implements Disposable, ComponentObservable, DisposeNotifier
{
  /**
   * Counter shared by every instance. It is only advanced when names, registries or native
   * components are enabled; with all three off, every connector gets id 0.
   */
  private static volatile int $$arez$$_nextId;
  /**
   * Holds the lifecycle state, name, id and context that all guards and actions read. It is
   * assigned exactly once in the constructor, after the superclass constructor has returned.
   */
  @Nullable
  private final ComponentKernel $$arez$$_kernel;
  /**
   * Tracks reads and writes of the state. The value itself stays in the superclass field; this
   * element only records who observed it and signals changes.
   */
  @Nonnull
  private final ObservableValue<ConnectorState> $$arez$$_stateObservable;
  /**
   * Caches the result of the superclass isSynchronized and recomputes it when the observables it
   * read during its last run report a change.
   */
  @Nonnull
  private final ComputableValue<Boolean> $$arez$$_synchronizedValue;

  Arez_Connector( @Nullable final WelvatorContext context,
                  @Nonnull final SystemSchema schema,
                  @Nonnull final Transport transport )
  {
    // The superclass constructor runs before the kernel exists, so the kernel is still null during
    // that call.
    super( context, schema, transport );
    // The context is fetched once and handed to the component, the kernel and both reactive
    // elements, so they all belong to the same context.
    final ArezContext $$arez$$_context = Arez.context();
    // Example: with names enabled and two earlier instances, the counter goes from 2 to 3 and this
    // connector gets id 3. With none of the three features enabled, the counter is never touched.
    final int $$arez$$_id =
      !Arez.areNamesEnabled() && !Arez.areRegistriesEnabled() && !Arez.areNativeComponentsEnabled() ?
      0 :
      ++$$arez$$_nextId;
    // With id 3 this gives "welvator_Connector.3". The state and synchronized elements add
    // ".state" and ".synchronized", and the actions add their method name.
    final String $$arez$$_name = Arez.areNamesEnabled() ? "welvator_Connector." + $$arez$$_id : null;
    // In native-component mode the component itself drives disposal, so it is given the
    // pre-dispose hook that also notifies dispose listeners.
    final Component $$arez$$_component =
      Arez.areNativeComponentsEnabled() ?
      $$arez$$_context.component( "welvator_Connector",
                                  $$arez$$_id, $$arez$$_name,
                                  this::$$arez$$_nativeComponentPreDispose ) :
      null;
    // The two modes are mutually exclusive: with native components the kernel gets the component
    // and no callbacks, and otherwise it gets the private pre-dispose and dispose methods and no
    // component. The trailing boolean flags are passed unchanged.
    $$arez$$_kernel =
      new ComponentKernel( Arez.areZonesEnabled() ? $$arez$$_context : null,
                           Arez.areNamesEnabled() ? $$arez$$_name : null,
                           $$arez$$_id,
                           Arez.areNativeComponentsEnabled() ? $$arez$$_component : null,
                           Arez.areNativeComponentsEnabled() ? null : this::$$arez$$_preDispose,
                           Arez.areNativeComponentsEnabled() ? null : this::$$arez$$_dispose,
                           null,
                           true,
                           true,
                           false );
    // The accessor and mutator are only supplied for property introspection. The accessor returns
    // null until the kernel is ready, and the mutator writes straight to the superclass, so it
    // skips the equality check and change report in setState below.
    $$arez$$_stateObservable =
      $$arez$$_context.observable( Arez.areNativeComponentsEnabled() ?
                                   $$arez$$_component :
                                   null,
                                   Arez.areNamesEnabled() ?
                                   $$arez$$_name + ".state" :
                                   null,
                                   Arez.arePropertyIntrospectorsEnabled() ?
                                   () -> $$arez$$_kernel.isNotReady() ?
                                         null :
                                         super.getState() :
                                   null,
                                   Arez.arePropertyIntrospectorsEnabled() ?
                                   value -> super.setState( (ConnectorState) value ) :
                                   null );
    // The function calls super.isSynchronized because this.isSynchronized reads this same
    // computable and would recurse. The flag constant is passed as is.
    $$arez$$_synchronizedValue =
      $$arez$$_context.computable( Arez.areNativeComponentsEnabled() ?
                                   $$arez$$_component :
                                   null,
                                   Arez.areNamesEnabled() ?
                                   $$arez$$_name + ".synchronized" :
                                   null,
                                   () -> super.isSynchronized(),
                                   136314880 );
    // Marking the component constructed before postConstruct lets the constructed-state checks in
    // observe, isDisposed, dispose and removeOnDisposeListener pass during postConstruct.
    // Readiness is only set afterwards, so the introspection accessor above yields null until
    // postConstruct has finished.
    $$arez$$_kernel.componentConstructed();
    super.postConstruct();
    $$arez$$_kernel.componentReady();
  }

  /**
   * Only initialization is checked, so this can be called from the moment the kernel is assigned.
   * The context returned is the one the kernel reports.
   */
  @Override
  @Nonnull
  ArezContext context()
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.hasBeenInitialized(),
                           () -> "Method named 'context' invoked on uninitialized component of type 'welvator_Connector'" );
    }
    return $$arez$$_kernel.getContext();
  }

  /**
   * Reads the id from the kernel, not from the static counter, so it stays the value this instance
   * was built with even after later instances advance the counter.
   */
  private int $$arez$$_id()
  {
    assert null != $$arez$$_kernel;
    return $$arez$$_kernel.getId();
  }

  /**
   * Requires a constructed kernel and returns whatever the kernel's observe reports, so callers
   * can use it from within a tracked observer to depend on this component's lifecycle.
   */
  public boolean observe()
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.hasBeenInitialized(),
                           () -> "Method named 'observe' invoked on uninitialized component of type 'welvator_Connector'" );
    }
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.hasBeenConstructed(),
                           () -> "Method named 'observe' invoked on un-constructed component named '" +
                                 ( null == $$arez$$_kernel ? "?" : $$arez$$_kernel.getName() ) +
                                 "'" );
    }
    return $$arez$$_kernel.observe();
  }

  /**
   * Runs the superclass pre-dispose first and then disposes the superclass connection field. This
   * keeps the connector's own teardown ahead of releasing the transport connection.
   */
  private void $$arez$$_preDispose()
  {
    super.preDispose();
    Disposable.dispose( _connection );
  }

  /**
   * In native-component mode the kernel has no pre-dispose callback, so dispose listeners must be
   * notified here, after the connector's own pre-dispose has run.
   */
  private void $$arez$$_nativeComponentPreDispose()
  {
    $$arez$$_preDispose();
    $$arez$$_kernel.notifyOnDisposeListeners();
  }

  /**
   * Only initialization is checked, so listeners can be registered while the component is still
   * under construction. Duplicate handling is left to the kernel through errorIfDuplicate.
   */
  @Override
  public void addOnDisposeListener( @Nonnull final Object key,
                                    @Nonnull final arez.SafeProcedure action,
                                    final boolean errorIfDuplicate )
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.hasBeenInitialized(),
                           () -> "Method named 'addOnDisposeListener' invoked on uninitialized component of type 'welvator_Connector'" );
    }
    $$arez$$_kernel.addOnDisposeListener( key, action, errorIfDuplicate );
  }

  /**
   * Unlike adding, removal also requires the component to have been constructed. A missing key is
   * handled by the kernel according to errorIfMissing.
   */
  @Override
  public void removeOnDisposeListener( @Nonnull final Object key, final boolean errorIfMissing )
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.hasBeenInitialized(),
                           () -> "Method named 'removeOnDisposeListener' invoked on uninitialized component of type 'welvator_Connector'" );
    }
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.hasBeenConstructed(),
                           () -> "Method named 'removeOnDisposeListener' invoked on un-constructed component named '" +
                                 ( null == $$arez$$_kernel ? "?" : $$arez$$_kernel.getName() ) +
                                 "'" );
    }
    $$arez$$_kernel.removeOnDisposeListener( key, errorIfMissing );
  }

  /**
   * Both guards must pass before the kernel is asked, so calling this on an unconstructed
   * component fails the invariant check instead of returning false.
   */
  public boolean isDisposed()
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.hasBeenInitialized(),
                           () -> "Method named 'isDisposed' invoked on uninitialized component of type 'welvator_Connector'" );
    }
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.hasBeenConstructed(),
                           () -> "Method named 'isDisposed' invoked on un-constructed component named '" +
                                 ( null == $$arez$$_kernel ? "?" : $$arez$$_kernel.getName() ) +
                                 "'" );
    }
    return $$arez$$_kernel.isDisposed();
  }

  /**
   * Disposal is delegated entirely to the kernel. In non-native mode the kernel then calls the
   * pre-dispose and dispose callbacks given to it in the constructor.
   */
  @Override
  public void dispose()
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.hasBeenInitialized(),
                           () -> "Method named 'dispose' invoked on uninitialized component of type 'welvator_Connector'" );
    }
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.hasBeenConstructed(),
                           () -> "Method named 'dispose' invoked on un-constructed component named '" +
                                 ( null == $$arez$$_kernel ? "?" : $$arez$$_kernel.getName() ) +
                                 "'" );
    }
    $$arez$$_kernel.dispose();
  }

  /**
   * Releases both reactive elements. After disposal the kernel is no longer active, so getState,
   * setState, isSynchronized and the action methods fail their guards when checks are enabled.
   */
  private void $$arez$$_dispose()
  {
    $$arez$$_synchronizedValue.dispose();
    $$arez$$_stateObservable.dispose();
  }

  /**
   * The guard requires an active kernel, meaning constructed, ready and not disposed, unlike the
   * lifecycle methods above, which only need initialization or construction.
   */
  @Override
  @Nonnull
  ConnectorState getState()
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.isActive(),
                           () -> "Method named 'getState' invoked on " + $$arez$$_kernel.describeState() +
                                 " component named '" + ( $$arez$$_kernel.getName() ) + "'" );
    }
    // Observation is only reported when a tracking transaction is running, so reads from plain
    // code or non-tracking contexts still return the value without registering a dependency.
    $$arez$$_stateObservable.reportObservedIfTrackingTransactionActive();
    return super.getState();
  }

  @Override
  void setState( @Nonnull final ConnectorState state )
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.isActive(),
                           () -> "Method named 'setState' invoked on " + $$arez$$_kernel.describeState() +
                                 " component named '" + ( $$arez$$_kernel.getName() ) + "'" );
    }
    // Called before the comparison so that the write is checked against the current transaction
    // even when the value turns out to be unchanged.
    $$arez$$_stateObservable.preReportChanged();
    final ConnectorState currentValue = super.getState();
    assert null != state;
    // Setting the state the connector already has is a no-op: the field is not written and
    // observers are not notified, so reactions depending on the state do not rerun.
    if ( !Objects.equals( state, currentValue ) )
    {
      super.setState( state );
      $$arez$$_stateObservable.reportChanged();
    }
  }

  /**
   * Each action method follows the same pattern: check that the kernel is active, then run the
   * superclass body in a safeAction named after the component plus the method name, so all
   * observable changes it makes happen in one transaction.
   */
  @Override
  void purgeSubscriptions()
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.isActive(),
                           () -> "Method named 'purgeSubscriptions' invoked on " + $$arez$$_kernel.describeState() +
                                 " component named '" + ( $$arez$$_kernel.getName() ) + "'" );
    }
    // No spy parameters are passed because this action takes no arguments. The flag value is one
    // of the two constants used by the action methods in this class.
    $$arez$$_kernel.getContext().safeAction( Arez.areNamesEnabled() ? $$arez$$_kernel.getName() + ".purgeSubscriptions" : null, () -> super.purgeSubscriptions(), 142606336, null );
  }

  @Override
  void processChannelChanges()
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.isActive(),
                           () -> "Method named 'processChannelChanges' invoked on " + $$arez$$_kernel.describeState() +
                                 " component named '" + ( $$arez$$_kernel.getName() ) + "'" );
    }
    // Entity and channel bookkeeping done by the superclass runs inside this single action, so
    // observers see the combined result once the action's transaction completes.
    $$arez$$_kernel.getContext().safeAction( Arez.areNamesEnabled() ? $$arez$$_kernel.getName() + ".processChannelChanges" : null, () -> super.processChannelChanges(), 142606336, null );
  }

  @Override
  void processEntityLinks()
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.isActive(),
                           () -> "Method named 'processEntityLinks' invoked on " + $$arez$$_kernel.describeState() +
                                 " component named '" + ( $$arez$$_kernel.getName() ) + "'" );
    }
    // This action and processEntityUpdateActions, both removeUnneeded methods and the two message
    // failure handlers pass the other flag constant; a new action should copy the constant of the
    // method it most resembles.
    $$arez$$_kernel.getContext().safeAction( Arez.areNamesEnabled() ? $$arez$$_kernel.getName() + ".processEntityLinks" : null, () -> super.processEntityLinks(), 75497472, null );
  }

  @Override
  void processEntityUpdateActions()
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.isActive(),
                           () -> "Method named 'processEntityUpdateActions' invoked on " + $$arez$$_kernel.describeState() +
                                 " component named '" + ( $$arez$$_kernel.getName() ) + "'" );
    }
    // Same wrapping as processEntityLinks, and with the same flag constant.
    $$arez$$_kernel.getContext().safeAction( Arez.areNamesEnabled() ? $$arez$$_kernel.getName() + ".processEntityUpdateActions" : null, () -> super.processEntityUpdateActions(), 75497472, null );
  }

  @Override
  void fatalError()
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.isActive(),
                           () -> "Method named 'fatalError' invoked on " + $$arez$$_kernel.describeState() +
                                 " component named '" + ( $$arez$$_kernel.getName() ) + "'" );
    }
    // The superclass fatal-error handling runs inside the action, so any state it sets through
    // setState is reported in one change.
    $$arez$$_kernel.getContext().safeAction( Arez.areNamesEnabled() ? $$arez$$_kernel.getName() + ".fatalError" : null, () -> super.fatalError(), 142606336, null );
  }

  @Override
  void completeAreaOfInterestRequests( @Nonnull final List<AreaOfInterestRequest> requests )
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.isActive(),
                           () -> "Method named 'completeAreaOfInterestRequests' invoked on " + $$arez$$_kernel.describeState() +
                                 " component named '" + ( $$arez$$_kernel.getName() ) + "'" );
    }
    // The request list is captured by the lambda and passed to the superclass unchanged. The spy
    // parameters argument is null here.
    $$arez$$_kernel.getContext().safeAction( Arez.areNamesEnabled() ? $$arez$$_kernel.getName() + ".completeAreaOfInterestRequests" : null, () -> super.completeAreaOfInterestRequests( requests ), 142606336, null );
  }

  @Override
  void removeExplicitSubscriptions( @Nonnull final List<AreaOfInterestRequest> requests )
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.isActive(),
                           () -> "Method named 'removeExplicitSubscriptions' invoked on " + $$arez$$_kernel.describeState() +
                                 " component named '" + ( $$arez$$_kernel.getName() ) + "'" );
    }
    // When spies are enabled, the request list is recorded as the action's single parameter, so
    // spy events show which requests were removed.
    $$arez$$_kernel.getContext().safeAction( Arez.areNamesEnabled() ? $$arez$$_kernel.getName() + ".removeExplicitSubscriptions" : null, () -> super.removeExplicitSubscriptions( requests ), 142606336, Arez.areSpiesEnabled() ? new Object[]{requests} : null );
  }

  @Override
  void removeUnneededUpdateRequests( @Nonnull final List<AreaOfInterestRequest> deactivations )
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.isActive(),
                           () -> "Method named 'removeUnneededUpdateRequests' invoked on " + $$arez$$_kernel.describeState() +
                                 " component named '" + ( $$arez$$_kernel.getName() ) + "'" );
    }
    // The deactivation list is forwarded unchanged and, with spies on, recorded as the action's
    // only parameter.
    $$arez$$_kernel.getContext().safeAction( Arez.areNamesEnabled() ? $$arez$$_kernel.getName() + ".removeUnneededUpdateRequests" : null, () -> super.removeUnneededUpdateRequests( deactivations ), 75497472, Arez.areSpiesEnabled() ? new Object[]{deactivations} : null );
  }

  @Override
  void removeUnneededRemoveRequests( @Nonnull final List<AreaOfInterestRequest> deletions )
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.isActive(),
                           () -> "Method named 'removeUnneededRemoveRequests' invoked on " + $$arez$$_kernel.describeState() +
                                 " component named '" + ( $$arez$$_kernel.getName() ) + "'" );
    }
    // Mirrors removeUnneededUpdateRequests, but for the deletion list.
    $$arez$$_kernel.getContext().safeAction( Arez.areNamesEnabled() ? $$arez$$_kernel.getName() + ".removeUnneededRemoveRequests" : null, () -> super.removeUnneededRemoveRequests( deletions ), 75497472, Arez.areSpiesEnabled() ? new Object[]{deletions} : null );
  }

  @Override
  void processEntityChanges()
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.isActive(),
                           () -> "Method named 'processEntityChanges' invoked on " + $$arez$$_kernel.describeState() +
                                 " component named '" + ( $$arez$$_kernel.getName() ) + "'" );
    }
    // Uses the first flag constant, like processChannelChanges and purgeSubscriptions, not the one
    // used by processEntityLinks.
    $$arez$$_kernel.getContext().safeAction( Arez.areNamesEnabled() ? $$arez$$_kernel.getName() + ".processEntityChanges" : null, () -> super.processEntityChanges(), 142606336, null );
  }

  @Override
  void onConnected()
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.isActive(),
                           () -> "Method named 'onConnected' invoked on " + $$arez$$_kernel.describeState() +
                                 " component named '" + ( $$arez$$_kernel.getName() ) + "'" );
    }
    // Connection lifecycle callbacks run as actions so that the state change made by the
    // superclass is allowed by the transaction check in setState and is reported once.
    $$arez$$_kernel.getContext().safeAction( Arez.areNamesEnabled() ? $$arez$$_kernel.getName() + ".onConnected" : null, () -> super.onConnected(), 142606336, null );
  }

  @Override
  void onConnectFailure()
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.isActive(),
                           () -> "Method named 'onConnectFailure' invoked on " + $$arez$$_kernel.describeState() +
                                 " component named '" + ( $$arez$$_kernel.getName() ) + "'" );
    }
    // Same pattern as onConnected; any state set by the superclass reaches observers after the
    // action completes.
    $$arez$$_kernel.getContext().safeAction( Arez.areNamesEnabled() ? $$arez$$_kernel.getName() + ".onConnectFailure" : null, () -> super.onConnectFailure(), 142606336, null );
  }

  @Override
  void onDisconnected()
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.isActive(),
                           () -> "Method named 'onDisconnected' invoked on " + $$arez$$_kernel.describeState() +
                                 " component named '" + ( $$arez$$_kernel.getName() ) + "'" );
    }
    // Runs the superclass disconnect handling in its own action named after this method.
    $$arez$$_kernel.getContext().safeAction( Arez.areNamesEnabled() ? $$arez$$_kernel.getName() + ".onDisconnected" : null, () -> super.onDisconnected(), 142606336, null );
  }

  @Override
  void onDisconnectFailure()
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.isActive(),
                           () -> "Method named 'onDisconnectFailure' invoked on " + $$arez$$_kernel.describeState() +
                                 " component named '" + ( $$arez$$_kernel.getName() ) + "'" );
    }
    // Wraps the superclass disconnect-failure handling in the same kind of action as
    // onDisconnected.
    $$arez$$_kernel.getContext().safeAction( Arez.areNamesEnabled() ? $$arez$$_kernel.getName() + ".onDisconnectFailure" : null, () -> super.onDisconnectFailure(), 142606336, null );
  }

  @Override
  void onMessageProcessFailure( @Nonnull final Throwable error )
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.isActive(),
                           () -> "Method named 'onMessageProcessFailure' invoked on " + $$arez$$_kernel.describeState() +
                                 " component named '" + ( $$arez$$_kernel.getName() ) + "'" );
    }
    // The throwable is captured for the superclass call and, when spies are enabled, recorded as
    // the action's parameter so spy listeners can see which error was handled.
    $$arez$$_kernel.getContext().safeAction( Arez.areNamesEnabled() ? $$arez$$_kernel.getName() + ".onMessageProcessFailure" : null, () -> super.onMessageProcessFailure( error ), 75497472, Arez.areSpiesEnabled() ? new Object[]{error} : null );
  }

  @Override
  void onMessageReadFailure()
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.isActive(),
                           () -> "Method named 'onMessageReadFailure' invoked on " + $$arez$$_kernel.describeState() +
                                 " component named '" + ( $$arez$$_kernel.getName() ) + "'" );
    }
    // Takes no arguments, so no spy parameters are passed; the flag constant matches
    // onMessageProcessFailure.
    $$arez$$_kernel.getContext().safeAction( Arez.areNamesEnabled() ? $$arez$$_kernel.getName() + ".onMessageReadFailure" : null, () -> super.onMessageReadFailure(), 75497472, null );
  }

  @Override
  void onSubscribeStarted( @Nonnull final ChannelAddress channelAddress )
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.isActive(),
                           () -> "Method named 'onSubscribeStarted' invoked on " + $$arez$$_kernel.describeState() +
                                 " component named '" + ( $$arez$$_kernel.getName() ) + "'" );
    }
    // Each of the subscription callbacks from here on takes a channel address, forwards it to the
    // superclass and records it as the spy parameter when spies are enabled.
    $$arez$$_kernel.getContext().safeAction( Arez.areNamesEnabled() ? $$arez$$_kernel.getName() + ".onSubscribeStarted" : null, () -> super.onSubscribeStarted( channelAddress ), 142606336, Arez.areSpiesEnabled() ? new Object[]{channelAddress} : null );
  }

  @Override
  void onSubscribeCompleted( @Nonnull final ChannelAddress channelAddress )
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.isActive(),
                           () -> "Method named 'onSubscribeCompleted' invoked on " + $$arez$$_kernel.describeState() +
                                 " component named '" + ( $$arez$$_kernel.getName() ) + "'" );
    }
    // Same form as onSubscribeStarted, with the action named after this method.
    $$arez$$_kernel.getContext().safeAction( Arez.areNamesEnabled() ? $$arez$$_kernel.getName() + ".onSubscribeCompleted" : null, () -> super.onSubscribeCompleted( channelAddress ), 142606336, Arez.areSpiesEnabled() ? new Object[]{channelAddress} : null );
  }

  @Override
  void onUnsubscribeStarted( @Nonnull final ChannelAddress channelAddress )
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.isActive(),
                           () -> "Method named 'onUnsubscribeStarted' invoked on " + $$arez$$_kernel.describeState() +
                                 " component named '" + ( $$arez$$_kernel.getName() ) + "'" );
    }
    // Same form as the subscribe callbacks, for the unsubscribe start event.
    $$arez$$_kernel.getContext().safeAction( Arez.areNamesEnabled() ? $$arez$$_kernel.getName() + ".onUnsubscribeStarted" : null, () -> super.onUnsubscribeStarted( channelAddress ), 142606336, Arez.areSpiesEnabled() ? new Object[]{channelAddress} : null );
  }

  @Override
  void onUnsubscribeCompleted( @Nonnull final ChannelAddress channelAddress )
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.isActive(),
                           () -> "Method named 'onUnsubscribeCompleted' invoked on " + $$arez$$_kernel.describeState() +
                                 " component named '" + ( $$arez$$_kernel.getName() ) + "'" );
    }
    // Same form as onUnsubscribeStarted, for the completion event.
    $$arez$$_kernel.getContext().safeAction( Arez.areNamesEnabled() ? $$arez$$_kernel.getName() + ".onUnsubscribeCompleted" : null, () -> super.onUnsubscribeCompleted( channelAddress ), 142606336, Arez.areSpiesEnabled() ? new Object[]{channelAddress} : null );
  }

  @Override
  void onSubscriptionUpdateStarted( @Nonnull final ChannelAddress channelAddress )
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.isActive(),
                           () -> "Method named 'onSubscriptionUpdateStarted' invoked on " + $$arez$$_kernel.describeState() +
                                 " component named '" + ( $$arez$$_kernel.getName() ) + "'" );
    }
    // Same form as the other channel callbacks, for a subscription update starting.
    $$arez$$_kernel.getContext().safeAction( Arez.areNamesEnabled() ? $$arez$$_kernel.getName() + ".onSubscriptionUpdateStarted" : null, () -> super.onSubscriptionUpdateStarted( channelAddress ), 142606336, Arez.areSpiesEnabled() ? new Object[]{channelAddress} : null );
  }

  @Override
  void onSubscriptionUpdateCompleted( @Nonnull final ChannelAddress channelAddress )
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.isActive(),
                           () -> "Method named 'onSubscriptionUpdateCompleted' invoked on " + $$arez$$_kernel.describeState() +
                                 " component named '" + ( $$arez$$_kernel.getName() ) + "'" );
    }
    // Same form as onSubscriptionUpdateStarted, for the completion event.
    $$arez$$_kernel.getContext().safeAction( Arez.areNamesEnabled() ? $$arez$$_kernel.getName() + ".onSubscriptionUpdateCompleted" : null, () -> super.onSubscriptionUpdateCompleted( channelAddress ), 142606336, Arez.areSpiesEnabled() ? new Object[]{channelAddress} : null );
  }

  /**
   * This override does not call the superclass directly. Callers get the cached computed value,
   * which only reruns the superclass logic when something it read has changed, and a tracking
   * caller becomes dependent on the flag.
   */
  @Override
  boolean isSynchronized()
  {
    if ( Arez.shouldCheckApiInvariants() )
    {
      Guards.apiInvariant( () -> null != $$arez$$_kernel && $$arez$$_kernel.isActive(),
                           () -> "Method named 'isSynchronized' invoked on " + $$arez$$_kernel.describeState() +
                                 " component named '" + ( $$arez$$_kernel.getName() ) + "'" );
    }
    return $$arez$$_synchronizedValue.get();
  }
}
