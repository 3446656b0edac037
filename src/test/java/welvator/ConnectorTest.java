/*
 * Drives a connector through a LoopbackTransport and asserts the context right after each call,
 * which relies on answers arriving before the call returns. A shared fixture seeds three people;
 * record captures value transitions through Arez observers disposed after each test, and people
 * renders the replicated people with their channels.
 */
package welvator;

import arez.Arez;
import arez.Observer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import static org.junit.Assert.*;
import static welvator.AreaOfInterestRequest.Type.*;
import static welvator.AreaOfInterestStatus.*;
import static welvator.ConnectorState.*;

public final class ConnectorTest
{
  /**
   * Schema 1, channel 0 and no root prints 1.0; ROOM_7 prints 1.1.7.
   */
  private static final ChannelAddress TEAM = new ChannelAddress( 1, 0, null );
  private static final ChannelAddress ROOM_7 = new ChannelAddress( 1, 1, 7 );
  private final WelvatorContext _context = new WelvatorContext();
  private final LoopbackTransport _server = new LoopbackTransport();
  private final Arez_Connector _connector =
    new Arez_Connector( _context, new SystemSchema( 1, "Person", "Room" ), _server );
  private final List<Observer> _observers = new ArrayList<>();

  {
    // Type 0 names Person in the schema; Bob belongs to both channels, Ann and Cid to the team
    // only.
    _server.put( 0, 1, new JSONObject( "{name: Ann, team: red}" ), TEAM );
    _server.put( 0, 2, new JSONObject( "{name: Bob, team: blue}" ), TEAM, ROOM_7 );
    _server.put( 0, 3, new JSONObject( "{name: Cid, team: red}" ), TEAM );
  }

  @After
  public void disposeObservers()
  {
    _observers.forEach( Observer::dispose );
  }

  /**
   * The values that an Arez observer sees, from its first run on, each change once.
   */
  private List<Object> record( final Supplier<Object> value )
  {
    final List<Object> values = new ArrayList<>();
    _observers.add( Arez.context().observer( () -> {
      final Object next = value.get();
      // Consecutive equal values are skipped, so the list holds the first value and then each
      // transition.
      if ( values.isEmpty() || !Objects.equals( next, values.get( values.size() - 1 ) ) )
      {
        values.add( next );
      }
    } ) );
    return values;
  }

  private void request( final AreaOfInterestRequest.Type type, final ChannelAddress address, final String filter )
  {
    _connector.requestAreaOfInterest( type, address, null == filter ? null : new JSONObject( filter ) );
  }

  /**
   * The people that the context holds, with their channels.
   */
  private String people()
  {
    // Ids 1 to 5 cover the seeded people and those pushed later; output looks like Ann[1.0]
    // Bob[1.0, 1.1.7].
    return IntStream.rangeClosed( 1, 5 )
      .mapToObj( id -> _context.findEntity( "Person", id ) )
      .filter( Objects::nonNull )
      .map( person -> person.getData().getString( "name" ) + person.getChannels() )
      .collect( Collectors.joining( " " ) );
  }

  @Test
  public void createAndDispose()
  {
    // Construction already bound the transport; disposal unbinds it, cascades to the connection,
    // notifies listeners, and later reads of state throw.
    assertSame( _connector, _server._connector );
    _connector.connect();
    final Connection connection = _connector._connection;
    final List<String> told = new ArrayList<>();
    _connector.addOnDisposeListener( "listener", () -> told.add( "disposed" ), true );
    _connector.dispose();
    assertNull( _server._connector );
    assertTrue( connection.isDisposed() );
    assertEquals( List.of( "disposed" ), told );
    assertThrows( IllegalStateException.class, _connector::getState );
  }

  @Test
  public void connect()
  {
    _connector.connect();
    assertEquals( CONNECTED, _connector.getState() );
    // A second connect while connected ends in ERROR.
    _connector.connect();
    assertEquals( ERROR, _connector.getState() );
  }

  @Test
  public void disconnectPurgesTheSystem()
  {
    _connector.connect();
    request( ADD, TEAM, null );
    _connector.disconnect();
    assertEquals( DISCONNECTED, _connector.getState() );
    assertNull( _context.getStatus( TEAM ) );
    assertNull( _context.findSubscription( TEAM ) );
    assertEquals( "", people() );
    // Disconnecting when already disconnected ends in ERROR.
    _connector.disconnect();
    assertEquals( ERROR, _connector.getState() );
  }

  @Test
  public void fatalErrorDisconnects()
  {
    _connector.connect();
    _connector.fatalError();
    assertEquals( ERROR, _connector.getState() );
    // ERROR is not final: a new connect succeeds.
    _connector.connect();
    assertEquals( CONNECTED, _connector.getState() );
  }

  @Test
  public void subscribe()
  {
    // Requested before connecting, the room is queued and sent by onConnected.
    request( ADD, ROOM_7, null );
    _connector.connect();
    assertEquals( LOADED, _context.getStatus( ROOM_7 ) );
    final List<Object> statuses = record( () -> _context.getStatus( TEAM ) );
    request( ADD, TEAM, "{team: red}" );
    // Status goes from absent through LOADING to LOADED; with the red filter Bob reaches the
    // context only through the room.
    assertEquals( Arrays.asList( null, LOADING, LOADED ), statuses );
    assertEquals( "{\"team\":\"red\"}", _context.findSubscription( TEAM ).getFilter().toString() );
    assertEquals( "Ann[1.0] Bob[1.1.7] Cid[1.0]", people() );
  }

  @Test
  public void updateFilter()
  {
    _connector.connect();
    request( ADD, TEAM, "{team: red}" );
    final List<Object> statuses = record( () -> _context.getStatus( TEAM ) );
    // After the switch to blue, Ann and Cid drop out and only Bob remains in the team.
    request( UPDATE, TEAM, "{team: blue}" );
    assertEquals( List.of( LOADED, UPDATING, UPDATED ), statuses );
    assertEquals( "Bob[1.0]", people() );
    // ROOM_7 was never subscribed, so the update is dropped, marked UPDATED and creates no
    // subscription.
    request( UPDATE, ROOM_7, null );
    assertEquals( UPDATED, _context.getStatus( ROOM_7 ) );
    assertNull( _context.findSubscription( ROOM_7 ) );
  }

  @Test
  public void unsubscribe()
  {
    _connector.connect();
    request( ADD, TEAM, null );
    request( ADD, ROOM_7, null );
    final List<Object> states =
      record( () -> _context.getStatus( TEAM ) + " " + ( null != _context.findSubscription( TEAM ) ) + " " + people() );
    request( REMOVE, TEAM, null );
    // The local unsubscribe shows first, removing the subscription and the team-only people;
    // UNLOADING follows as the request is sent, then UNLOADED on the answer.
    assertEquals( List.of( "LOADED true Ann[1.0] Bob[1.0, 1.1.7] Cid[1.0]",
                           "LOADED false Bob[1.1.7]",
                           "UNLOADING false Bob[1.1.7]",
                           "UNLOADED false Bob[1.1.7]" ), states );
    final ChannelAddress room8 = new ChannelAddress( 1, 1, 8 );
    final List<Object> room8Statuses = record( () -> _context.getStatus( room8 ) );
    request( REMOVE, room8, null );
    // A removal for a channel never subscribed skips the server and is UNLOADED at once.
    assertEquals( Arrays.asList( null, UNLOADED ), room8Statuses );
  }

  @Test
  public void synchronizedFollowsRequests()
  {
    final List<Object> values = record( _connector::isSynchronized );
    _connector.connect();
    request( ADD, TEAM, null );
    // False while disconnected, true once connected and idle, false while TEAM loads, true when it
    // is loaded.
    assertEquals( List.of( false, true, false, true ), values );
  }

  @Test
  public void batchesFollowTheQueueByType()
  {
    request( ADD, TEAM, "{team: red}" );
    request( ADD, ROOM_7, null );
    request( UPDATE, TEAM, "{team: blue}" );
    request( REMOVE, ROOM_7, null );
    _connector.connect();
    // ADD TEAM and ADD ROOM_7 share batch 1, UPDATE is batch 2 and REMOVE batch 3; the room ends
    // UNLOADED and only Bob stays in the blue team.
    assertEquals( 3, _connector._connection._lastRequestId );
    assertEquals( "Bob[1.0]", people() );
    assertEquals( UNLOADED, _context.getStatus( ROOM_7 ) );
  }

  @Test
  public void pushes()
  {
    _connector.connect();
    request( ADD, TEAM, "{team: red}" );
    final List<String> updated = new ArrayList<>();
    Arez.context()
      .safeAction( () -> _context.addEntityUpdateAction( "Person", e -> updated.add( e.getData().getString( "name" ) +
                                                                                       e.getChannels() ) ) );
    // These reach the connector as messages without a request id; the test shows Eve kept out
    // under the red filter and no action for the removed Cid.
    _server.put( 0, 1, new JSONObject( "{name: Anna, team: red}" ), TEAM );
    _server.put( 0, 4, new JSONObject( "{name: Dee, team: red}" ), TEAM );
    _server.remove( 0, 3 );
    _server.put( 0, 5, new JSONObject( "{name: Eve, team: blue}" ), TEAM );
    assertEquals( "Anna[1.0] Dee[1.0]", people() );
    assertEquals( List.of( "Anna[1.0]", "Dee[1.0]" ), updated );
  }

  @Test
  public void failedMessagesEndInError()
  {
    // One unparsable message and one linking person 1 to unsubscribed channel 5; each pass
    // reconnects, and both end in ERROR with the connection gone and the context purged.
    for ( final String message : List.of( "{oops",
                                          "{entities: [{type: 0, id: 1, data: {}, channels: [{channel: 5}]}]}" ) )
    {
      _connector.connect();
      request( ADD, TEAM, null );
      _connector.onMessageReceived( message );
      assertEquals( ERROR, _connector.getState() );
      assertNull( _connector._connection );
      assertEquals( "", people() );
    }
  }
}
