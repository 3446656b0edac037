package welvator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A stand-in for the Welvator server and the network, as no such server can be had here. It holds the
 * server's entities and the bound client's subscriptions in memory and answers at once, in the
 * server's message format, through {@link Connector#onMessageReceived(String)}.
 */
final class LoopbackTransport
  implements Transport
{
  private record ServerEntity( int type, int id, @Nonnull JSONObject data, @Nonnull List<ChannelAddress> channels )
  {
  }

  @Nonnull
  private final Map<String, ServerEntity> _entities = new LinkedHashMap<>();
  /**
   * The client's subscriptions: address to filter.
   */
  @Nonnull
  private final Map<ChannelAddress, Object> _subscriptions = new HashMap<>();
  @Nullable
  Connector _connector;
  private boolean _connected;

  @Override
  public void bind( @Nonnull final Connector connector )
  {
    _connector = connector;
  }

  @Override
  public void unbind()
  {
    _connector = null;
  }

  @Override
  public void connect()
  {
    assert null != _connector;
    if ( _connected )
    {
      _connector.onConnectFailure();
    }
    else
    {
      _connected = true;
      _connector.onConnected();
    }
  }

  @Override
  public void disconnect()
  {
    assert null != _connector;
    if ( _connected )
    {
      _connected = false;
      _subscriptions.clear();
      _connector.onDisconnected();
    }
    else
    {
      _connector.onDisconnectFailure();
    }
  }

  @Override
  public void requestAreasOfInterest( final int requestId, @Nonnull final List<AreaOfInterestRequest> requests )
  {
    final Map<String, List<ChannelAddress>> before = new HashMap<>();
    _entities.forEach( ( key, entity ) -> before.put( key, visibleChannels( entity ) ) );
    final JSONArray channels = new JSONArray();
    for ( final AreaOfInterestRequest request : requests )
    {
      final String op;
      switch ( request.type() )
      {
        case ADD -> op = "+";
        case UPDATE -> op = "=";
        default -> op = "-";
      }
      if ( "-".equals( op ) )
      {
        _subscriptions.remove( request.address() );
      }
      else
      {
        _subscriptions.put( request.address(), request.filter() );
      }
      channels.put( channel( request.address() ).put( "op", op ).put( "filter", request.filter() ) );
    }
    final JSONArray entities = new JSONArray();
    _entities.forEach( ( key, entity ) -> {
      final List<ChannelAddress> visible = visibleChannels( entity );
      if ( !visible.equals( before.get( key ) ) )
      {
        entities.put( entry( entity, visible ) );
      }
    } );
    send( new JSONObject().put( "requestId", requestId ).put( "channels", channels ).put( "entities", entities ) );
  }

  /**
   * Set an entity's data and channels on the server, pushing it to the client that saw or now sees it.
   */
  void put( final int type, final int id, @Nonnull final JSONObject data, @Nonnull final ChannelAddress... channels )
  {
    final ServerEntity old = _entities.get( type + "." + id );
    final ServerEntity entity = new ServerEntity( type, id, data, List.of( channels ) );
    _entities.put( type + "." + id, entity );
    final List<ChannelAddress> visible = visibleChannels( entity );
    if ( !visible.isEmpty() || ( null != old && !visibleChannels( old ).isEmpty() ) )
    {
      push( entry( entity, visible ) );
    }
  }

  /**
   * Remove an entity from the server, pushing its removal to the client that saw it.
   */
  void remove( final int type, final int id )
  {
    final ServerEntity entity = _entities.remove( type + "." + id );
    if ( null != entity && !visibleChannels( entity ).isEmpty() )
    {
      push( entry( entity, List.of() ) );
    }
  }

  private void push( @Nonnull final JSONObject entry )
  {
    send( new JSONObject().put( "entities", new JSONArray().put( entry ) ) );
  }

  private void send( @Nonnull final JSONObject message )
  {
    assert null != _connector;
    _connector.onMessageReceived( message.toString() );
  }

  /**
   * The subscribed channels that the entity is in and whose filter it matches.
   */
  @Nonnull
  private List<ChannelAddress> visibleChannels( @Nonnull final ServerEntity entity )
  {
    final List<ChannelAddress> visible = new ArrayList<>();
    for ( final ChannelAddress channel : entity.channels() )
    {
      final JSONObject filter = (JSONObject) _subscriptions.get( channel );
      if ( _subscriptions.containsKey( channel ) &&
           ( null == filter ||
             filter.keySet().stream().allMatch( k -> Objects.equals( filter.get( k ), entity.data().opt( k ) ) ) ) )
      {
        visible.add( channel );
      }
    }
    return visible;
  }

  /**
   * An entity entry of a message: with its data and visible channels, or without data when none is visible.
   */
  @Nonnull
  private static JSONObject entry( @Nonnull final ServerEntity entity, @Nonnull final List<ChannelAddress> visible )
  {
    final JSONObject entry = new JSONObject().put( "type", entity.type() ).put( "id", entity.id() );
    if ( !visible.isEmpty() )
    {
      final JSONArray channels = new JSONArray();
      visible.forEach( channel -> channels.put( channel( channel ) ) );
      entry.put( "data", entity.data() ).put( "channels", channels );
    }
    return entry;
  }

  @Nonnull
  private static JSONObject channel( @Nonnull final ChannelAddress address )
  {
    return new JSONObject().put( "channel", address.channelId() ).put( "root", address.rootId() );
  }
}
