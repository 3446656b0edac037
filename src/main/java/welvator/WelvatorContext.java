package welvator;

import arez.Arez;
import arez.ObservableValue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import org.json.JSONObject;

/**
 * The replicated state that connectors write and the application reads. One observable covers all of
 * it: reads report it observed and every write reports it changed, so writes need an Arez action.
 */
final class WelvatorContext
{
  @Nonnull
  private final ObservableValue<Object> _observable = Arez.context().observable();
  @Nonnull
  private final Map<ChannelAddress, AreaOfInterestStatus> _statuses = new HashMap<>();
  @Nonnull
  private final Map<ChannelAddress, Subscription> _subscriptions = new HashMap<>();
  @Nonnull
  private final Map<String, Map<Integer, Entity>> _entities = new HashMap<>();
  @Nonnull
  private final Map<String, List<Consumer<Entity>>> _entityUpdateActions = new HashMap<>();

  @Nonnull
  private <T> T observed( @Nonnull final T value )
  {
    _observable.reportObservedIfTrackingTransactionActive();
    return value;
  }

  @Nullable
  AreaOfInterestStatus getStatus( @Nonnull final ChannelAddress address )
  {
    return observed( _statuses ).get( address );
  }

  @Nonnull
  Map<ChannelAddress, AreaOfInterestStatus> getStatuses()
  {
    return observed( Collections.unmodifiableMap( _statuses ) );
  }

  void setStatus( @Nonnull final ChannelAddress address, @Nonnull final AreaOfInterestStatus status )
  {
    _statuses.put( address, status );
    _observable.reportChanged();
  }

  @Nullable
  Subscription findSubscription( @Nonnull final ChannelAddress address )
  {
    return observed( _subscriptions ).get( address );
  }

  void subscribe( @Nonnull final ChannelAddress address, @Nullable final Object filter )
  {
    _subscriptions.computeIfAbsent( address, a -> new Subscription( a, filter ) ).setFilter( filter );
    _observable.reportChanged();
  }

  /**
   * Drop the subscription, take the address out of each entity's channels and remove the entities
   * left with none.
   */
  void unsubscribe( @Nonnull final ChannelAddress address )
  {
    _subscriptions.remove( address );
    for ( final Map<Integer, Entity> entities : _entities.values() )
    {
      entities.values().removeIf( e -> e.getChannels().remove( address ) && e.getChannels().isEmpty() );
    }
    _observable.reportChanged();
  }

  @Nullable
  Entity findEntity( @Nonnull final String type, final int id )
  {
    return observed( _entities ).getOrDefault( type, Map.of() ).get( id );
  }

  /**
   * Create or update the entity, or remove it when data is null.
   */
  void updateEntity( @Nonnull final String type, final int id, @Nullable final JSONObject data )
  {
    final Map<Integer, Entity> entities = _entities.computeIfAbsent( type, t -> new HashMap<>() );
    if ( null == data )
    {
      entities.remove( id );
    }
    else
    {
      entities.computeIfAbsent( id, i -> new Entity( type, i ) ).setData( data );
    }
    _observable.reportChanged();
  }

  /**
   * Drop the statuses and subscriptions of the system, and the entities left in no channel.
   */
  void purge( final int schemaId )
  {
    _statuses.keySet().removeIf( a -> schemaId == a.schemaId() );
    _subscriptions.keySet().removeIf( a -> schemaId == a.schemaId() );
    for ( final Map<Integer, Entity> entities : _entities.values() )
    {
      entities.values().removeIf( e -> {
        e.getChannels().removeIf( a -> schemaId == a.schemaId() );
        return e.getChannels().isEmpty();
      } );
    }
    _observable.reportChanged();
  }

  void addEntityUpdateAction( @Nonnull final String type, @Nonnull final Consumer<Entity> action )
  {
    _entityUpdateActions.computeIfAbsent( type, t -> new ArrayList<>() ).add( action );
    _observable.reportChanged();
  }

  @Nonnull
  List<Consumer<Entity>> getEntityUpdateActions( @Nonnull final String type )
  {
    return observed( _entityUpdateActions ).getOrDefault( type, List.of() );
  }
}
