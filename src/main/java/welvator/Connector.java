/*
 * Queues area-of-interest requests and server messages on a lazily created Connection and drains
 * them in one non-reentrant loop, so transport callbacks that arrive during a send only enqueue
 * work. Each message is applied to the shared WelvatorContext in a fixed order: channel
 * subscriptions, entity data, entity channel links, then per-type update actions. A message
 * carrying the last request id then completes the in-flight batch. Requests leave in batches of
 * consecutive same-type entries, one batch at a time. Disconnecting purges this schema's
 * replicated state and drops the connection, and any message failure disconnects and sets ERROR.
 */
package welvator;

import arez.ArezContext;
import arez.Disposable;
import arez.annotations.Action;
import arez.annotations.ArezComponent;
import arez.annotations.CascadeDispose;
import arez.annotations.ContextRef;
import arez.annotations.Memoize;
import arez.annotations.Observable;
import arez.annotations.PostConstruct;
import arez.annotations.PreDispose;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client side of a link to a Welvator server: it sends the areas of interest that the application
 * requests and replicates what the server answers into a {@link WelvatorContext}.
 */
@ArezComponent
abstract class Connector
{
  @Nonnull
  private final WelvatorContext _context;
  @Nonnull
  private final SystemSchema _schema;
  @Nonnull
  private final Transport _transport;
  /**
   * Starts DISCONNECTED and is changed through setState, the setter paired with the observable
   * getState.
   */
  @Nonnull
  private ConnectorState _state = ConnectorState.DISCONNECTED;
  /**
   * Created by connect or by the first request or message, disposed with the connector, and
   * dropped on disconnect, so the next session starts with empty queues and request ids counting
   * from 1 again.
   */
  @CascadeDispose
  @Nullable
  Connection _connection;
  /**
   * Set while progress runs; a nested call from a transport callback sees it and returns, leaving
   * the queued work to the outer loop.
   */
  private boolean _progressing;

  Connector( @Nullable final WelvatorContext context,
             @Nonnull final SystemSchema schema,
             @Nonnull final Transport transport )
  {
    // Without a supplied context the connector replicates into a private one of its own.
    _context = null == context ? new WelvatorContext() : context;
    _schema = schema;
    _transport = transport;
  }

  @ContextRef
  @Nonnull
  abstract ArezContext context();

  @PostConstruct
  void postConstruct()
  {
    // Binding lets the transport deliver its callbacks to this connector; preDispose undoes it
    // before disposal.
    _transport.bind( this );
  }

  @PreDispose
  void preDispose()
  {
    _transport.unbind();
  }

  @Observable
  @Nonnull
  ConnectorState getState()
  {
    return _state;
  }

  void setState( @Nonnull final ConnectorState state )
  {
    _state = state;
  }

  /**
   * True only when connected, no request waits to be sent and no channel of this schema is
   * LOADING, UPDATING or UNLOADING; a batch in flight counts through those statuses, since it has
   * already left the pending list. The connection is read only after the state check passes.
   * Example: right after connecting with nothing queued it is true, and an ADD makes it false
   * until its channel is LOADED.
   */
  @Memoize
  boolean isSynchronized()
  {
    final EnumSet<AreaOfInterestStatus> busy =
      EnumSet.of( AreaOfInterestStatus.LOADING, AreaOfInterestStatus.UPDATING, AreaOfInterestStatus.UNLOADING );
    return ConnectorState.CONNECTED == getState() &&
           _connection._pendingRequests.isEmpty() &&
           _context.getStatuses()
             .entrySet()
             .stream()
             .noneMatch( e -> _schema.getId() == e.getKey().schemaId() && busy.contains( e.getValue() ) );
  }

  @Nonnull
  private Connection connection()
  {
    // Created on demand so requests and messages can queue before the transport reports a
    // connection.
    if ( null == _connection )
    {
      _connection = new Connection();
    }
    return _connection;
  }

  void connect()
  {
    // The connection must exist before the transport is asked to connect, since its callbacks may
    // arrive before connect returns.
    connection();
    _transport.connect();
  }

  void disconnect()
  {
    _transport.disconnect();
  }

  void requestAreaOfInterest( @Nonnull final AreaOfInterestRequest.Type type,
                              @Nonnull final ChannelAddress address,
                              @Nullable final Object filter )
  {
    // The request waits in the queue while not connected or while a batch is in flight; progress
    // sends it only when both allow.
    connection()._pendingRequests.add( new AreaOfInterestRequest( type, address, filter ) );
    progress();
  }

  void onMessageReceived( @Nonnull final String text )
  {
    final JSONObject message;
    // Unparsable text is a fatal error: the connector disconnects and enters ERROR without queuing
    // anything.
    try
    {
      message = new JSONObject( text );
    }
    catch ( final JSONException e )
    {
      onMessageReadFailure();
      return;
    }
    // Parsed messages are queued rather than applied here, so one arriving while the loop runs is
    // handled in order by that loop.
    connection()._pendingMessages.add( message );
    progress();
  }

  /**
   * Process the pending messages and send the pending requests until there is nothing to do or no
   * connection. A call made while this runs returns at once and leaves the work to the running loop.
   */
  private void progress()
  {
    if ( !_progressing )
    {
      _progressing = true;
      try
      {
        // Messages go first, then one batch; the loop stops when neither has work or the
        // connection was dropped, for instance by a fatal error that disconnected.
        while ( null != _connection && ( processMessage( _connection ) || sendRequests( _connection ) ) )
        {
        }
      }
      finally
      {
        // Cleared in finally so an escaping exception cannot block all later progress.
        _progressing = false;
      }
    }
  }

  private boolean processMessage( @Nonnull final Connection connection )
  {
    final JSONObject message = connection._pendingMessages.poll();
    if ( null == message )
    {
      return false;
    }
    // hasChanges, changes and updates read the message from here rather than taking it as a
    // parameter.
    connection._currentMessage = message;
    try
    {
      // Channels are applied before entities so the links made below find their subscriptions; a
      // channel removal also drops entities left with no channel.
      if ( hasChanges( "channels" ) )
      {
        processChannelChanges();
      }
      if ( hasChanges( "entities" ) )
      {
        processEntityChanges();
      }
      // Links follow entity data so every entity with data exists; actions come last so they see
      // both its data and its channels.
      processEntityLinks();
      processEntityUpdateActions();
      // Only a message whose requestId equals the last one sent completes the batch; pushes
      // without a requestId read as -1, and ids start at 1, so they never complete it.
      if ( !connection._inFlight.isEmpty() && message.optInt( "requestId", -1 ) == connection._lastRequestId )
      {
        completeAreaOfInterestRequests( connection._inFlight );
      }
    }
    catch ( final Throwable error )
    {
      // The message still counts as handled, so the loop goes on and stops once the connection is
      // gone.
      onMessageProcessFailure( error );
    }
    connection._currentMessage = null;
    return true;
  }

  private boolean sendRequests( @Nonnull final Connection connection )
  {
    final List<AreaOfInterestRequest> pending = connection._pendingRequests;
    // Only one batch is in flight at a time; further requests wait until its answer clears it.
    if ( ConnectorState.CONNECTED != getState() || !connection._inFlight.isEmpty() || pending.isEmpty() )
    {
      return false;
    }
    // The in-flight list itself is filled, so the batch counts as in flight before the transport
    // is called.
    final List<AreaOfInterestRequest> batch = connection._inFlight;
    final AreaOfInterestRequest.Type type = pending.get( 0 ).type();
    // Takes the leading run of one type: a queue of ADD, ADD, UPDATE, REMOVE gives batches [ADD,
    // ADD], [UPDATE] and [REMOVE] with request ids 1 to 3.
    while ( !pending.isEmpty() && type == pending.get( 0 ).type() )
    {
      batch.add( pending.remove( 0 ) );
    }
    // Updates and removals of channels with no subscription are dropped and marked done at once;
    // removals of the rest are applied locally before the server answers.
    if ( AreaOfInterestRequest.Type.UPDATE == type )
    {
      removeUnneededUpdateRequests( batch );
    }
    else if ( AreaOfInterestRequest.Type.REMOVE == type )
    {
      removeUnneededRemoveRequests( batch );
      if ( !batch.isEmpty() )
      {
        removeExplicitSubscriptions( batch );
      }
    }
    for ( final AreaOfInterestRequest request : batch )
    {
      final ChannelAddress address = request.address();
      switch ( type )
      {
        case ADD -> onSubscribeStarted( address );
        case UPDATE -> onSubscriptionUpdateStarted( address );
        case REMOVE -> onUnsubscribeStarted( address );
      }
    }
    // A batch emptied by filtering is not sent and leaves nothing in flight; returning true lets
    // the loop move on to the next batch.
    if ( !batch.isEmpty() )
    {
      // The transport gets a copy, so clearing the in-flight list on completion leaves what it
      // received unchanged.
      _transport.requestAreasOfInterest( ++connection._lastRequestId, new ArrayList<>( batch ) );
    }
    return true;
  }

  private boolean hasChanges( @Nonnull final String key )
  {
    assert null != _connection && null != _connection._currentMessage;
    final JSONArray changes = _connection._currentMessage.optJSONArray( key );
    // A missing key, a non-array value or an empty array all mean no changes.
    return null != changes && !changes.isEmpty();
  }

  @Nonnull
  private List<JSONObject> changes( @Nonnull final String key )
  {
    final List<JSONObject> changes = new ArrayList<>();
    if ( hasChanges( key ) )
    {
      assert null != _connection && null != _connection._currentMessage;
      for ( final Object change : _connection._currentMessage.getJSONArray( key ) )
      {
        changes.add( (JSONObject) change );
      }
    }
    return changes;
  }

  /**
   * The entity entries of the current message that carry data.
   */
  @Nonnull
  private List<JSONObject> updates()
  {
    final List<JSONObject> updates = changes( "entities" );
    // Entries without a data object are removals, which processEntityChanges has already applied.
    updates.removeIf( change -> null == change.optJSONObject( "data" ) );
    return updates;
  }

  @Nonnull
  private ChannelAddress address( @Nonnull final JSONObject channel )
  {
    // Under schema 1, {channel: 1, root: 7} gives 1.1.7, and with no root key it gives 1.1.
    return new ChannelAddress( _schema.getId(),
                               channel.getInt( "channel" ),
                               channel.has( "root" ) ? channel.getInt( "root" ) : null );
  }

  @Nonnull
  private String type( @Nonnull final JSONObject change )
  {
    // The type number indexes the schema's entity names; with names Person and Room, type 0 is
    // Person.
    return _schema.getEntity( change.getInt( "type" ) );
  }

  @Action
  void onConnected()
  {
    setState( ConnectorState.CONNECTED );
    // Sends requests queued while disconnected, such as a subscription requested before connect.
    progress();
  }

  @Action
  void onConnectFailure()
  {
    setState( ConnectorState.ERROR );
  }

  @Action
  void onDisconnected()
  {
    setState( ConnectorState.DISCONNECTED );
    // Purging runs before the connection is dropped; it removes this schema's statuses and
    // subscriptions and the entities left with no channel.
    purgeSubscriptions();
    Disposable.dispose( _connection );
    _connection = null;
  }

  @Action
  void onDisconnectFailure()
  {
    setState( ConnectorState.ERROR );
  }

  @Action
  void purgeSubscriptions()
  {
    _context.purge( _schema.getId() );
  }

  @Action
  void fatalError()
  {
    // Disconnect comes before ERROR so that, when the transport reports the disconnect at once,
    // its DISCONNECTED is overwritten and ERROR remains.
    _transport.disconnect();
    setState( ConnectorState.ERROR );
  }

  @Action( verifyRequired = false )
  void onMessageReadFailure()
  {
    fatalError();
  }

  @Action( verifyRequired = false )
  void onMessageProcessFailure( @Nonnull final Throwable error )
  {
    fatalError();
  }

  /**
   * Each started status is set when a batch is sent and replaced by the matching completed status
   * when its answer arrives.
   */
  @Action
  void onSubscribeStarted( @Nonnull final ChannelAddress channelAddress )
  {
    _context.setStatus( channelAddress, AreaOfInterestStatus.LOADING );
  }

  @Action
  void onSubscribeCompleted( @Nonnull final ChannelAddress channelAddress )
  {
    _context.setStatus( channelAddress, AreaOfInterestStatus.LOADED );
  }

  @Action
  void onSubscriptionUpdateStarted( @Nonnull final ChannelAddress channelAddress )
  {
    _context.setStatus( channelAddress, AreaOfInterestStatus.UPDATING );
  }

  @Action
  void onSubscriptionUpdateCompleted( @Nonnull final ChannelAddress channelAddress )
  {
    _context.setStatus( channelAddress, AreaOfInterestStatus.UPDATED );
  }

  @Action
  void onUnsubscribeStarted( @Nonnull final ChannelAddress channelAddress )
  {
    _context.setStatus( channelAddress, AreaOfInterestStatus.UNLOADING );
  }

  @Action
  void onUnsubscribeCompleted( @Nonnull final ChannelAddress channelAddress )
  {
    _context.setStatus( channelAddress, AreaOfInterestStatus.UNLOADED );
  }

  @Action
  void completeAreaOfInterestRequests( @Nonnull final List<AreaOfInterestRequest> requests )
  {
    for ( final AreaOfInterestRequest request : requests )
    {
      final ChannelAddress address = request.address();
      switch ( request.type() )
      {
        case ADD -> onSubscribeCompleted( address );
        case UPDATE -> onSubscriptionUpdateCompleted( address );
        case REMOVE -> onUnsubscribeCompleted( address );
      }
    }
    // The list is the in-flight batch; clearing it frees the slot so sendRequests can send the
    // next batch.
    requests.clear();
  }

  @Action( verifyRequired = false )
  void removeUnneededUpdateRequests( @Nonnull final List<AreaOfInterestRequest> deactivations )
  {
    removeUnsubscribed( deactivations, AreaOfInterestStatus.UPDATED );
  }

  @Action( verifyRequired = false )
  void removeUnneededRemoveRequests( @Nonnull final List<AreaOfInterestRequest> deletions )
  {
    removeUnsubscribed( deletions, AreaOfInterestStatus.UNLOADED );
  }

  /**
   * Drop each request whose channel has no subscription, giving its channel the status.
   */
  private void removeUnsubscribed( @Nonnull final List<AreaOfInterestRequest> requests,
                                   @Nonnull final AreaOfInterestStatus status )
  {
    // Example: an UPDATE for a room never subscribed is removed and marked UPDATED without
    // reaching the server.
    requests.removeIf( request -> {
      final boolean unneeded = null == _context.findSubscription( request.address() );
      if ( unneeded )
      {
        _context.setStatus( request.address(), status );
      }
      return unneeded;
    } );
  }

  @Action
  void removeExplicitSubscriptions( @Nonnull final List<AreaOfInterestRequest> requests )
  {
    for ( final AreaOfInterestRequest request : requests )
    {
      // Unsubscribing before the answer drops the subscription and the entities held only by that
      // channel, so members of a removed team vanish while those also in another channel stay.
      _context.unsubscribe( request.address() );
    }
  }

  @Action
  void processChannelChanges()
  {
    for ( final JSONObject change : changes( "channels" ) )
    {
      // Op "-" unsubscribes; every other op subscribes, or for a known address replaces the
      // filter, which may be absent.
      if ( "-".equals( change.getString( "op" ) ) )
      {
        _context.unsubscribe( address( change ) );
      }
      else
      {
        _context.subscribe( address( change ), change.opt( "filter" ) );
      }
    }
  }

  @Action
  void processEntityChanges()
  {
    for ( final JSONObject change : changes( "entities" ) )
    {
      // A missing or non-object data removes the entity; otherwise its data is replaced, creating
      // the entity if new.
      _context.updateEntity( type( change ), change.getInt( "id" ), change.optJSONObject( "data" ) );
    }
  }

  @Action( verifyRequired = false )
  void processEntityLinks()
  {
    for ( final JSONObject change : updates() )
    {
      final Entity entity = _context.findEntity( type( change ), change.getInt( "id" ) );
      assert null != entity;
      // Channels are replaced, not merged: an entry with no channels list leaves the entity in
      // none.
      entity.getChannels().clear();
      final JSONArray channels = change.optJSONArray( "channels" );
      for ( int i = 0; null != channels && i < channels.length(); i++ )
      {
        final ChannelAddress address = address( channels.getJSONObject( i ) );
        if ( null == _context.findSubscription( address ) )
        {
          // The exception reaches processMessage, which turns it into a fatal error.
          throw new IllegalStateException( "Entity " + entity + " linked to channel " + address +
                                           " that has no subscription" );
        }
        entity.getChannels().add( address );
      }
    }
  }

  @Action( verifyRequired = false )
  void processEntityUpdateActions()
  {
    for ( final JSONObject change : updates() )
    {
      final String type = type( change );
      final Entity entity = _context.findEntity( type, change.getInt( "id" ) );
      // Actions run for each entity that received data, in registration order; removed entities
      // trigger none.
      for ( final Consumer<Entity> action : _context.getEntityUpdateActions( type ) )
      {
        action.accept( entity );
      }
    }
  }
}
