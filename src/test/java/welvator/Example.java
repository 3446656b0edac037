/*
 * Wires a schema, a context, a LoopbackTransport and a connector, registers a Person update action
 * and an observer printing state and synchronization. It then walks through connecting,
 * subscribing, server pushes, a filter change, unsubscribing and failure cases, printing the
 * context after each step.
 */
package welvator;

import arez.Arez;
import arez.Observer;
import org.json.JSONObject;

/**
 * Plays the application: it replicates the people and rooms of the server stand-in into a context and
 * prints what happens.
 */
public final class Example
{
  private static final ChannelAddress TEAM = new ChannelAddress( 1, 0, null );
  private static final ChannelAddress ROOM_7 = new ChannelAddress( 1, 1, 7 );

  public static void main( final String[] args )
  {
    final SystemSchema schema = new SystemSchema( 1, "Person", "Room" );
    final WelvatorContext context = new WelvatorContext();
    final LoopbackTransport server = new LoopbackTransport();
    server.put( 0, 1, new JSONObject( "{name: Ann, team: red}" ), TEAM );
    server.put( 0, 2, new JSONObject( "{name: Bob, team: blue}" ), TEAM, ROOM_7 );
    server.put( 0, 3, new JSONObject( "{name: Cid, team: red}" ), TEAM );
    // Room 7 itself is type 1, so subscribing to ROOM_7 also replicates a Room entity.
    server.put( 1, 7, new JSONObject( "{name: Lab}" ), ROOM_7 );
    final Arez_Connector connector = new Arez_Connector( context, schema, server );
    // Registering an action writes to the context, so it runs inside an Arez action.
    Arez.context()
      .safeAction( () -> context.addEntityUpdateAction( "Person", e -> System.out.println( "  updated " + e ) ) );
    final Observer observer =
      Arez.context()
        .observer( () -> System.out.println( "state " + connector.getState() +
                                             ", synchronized " + connector.isSynchronized() ) );

    // Connecting, disconnecting and reconnecting lets the observer print each state change.
    connector.connect();
    connector.disconnect();
    connector.connect();

    System.out.println( "subscribe to red team " + TEAM + " and room " + ROOM_7 );
    connector.requestAreaOfInterest( AreaOfInterestRequest.Type.ADD, TEAM, new JSONObject( "{team: red}" ) );
    connector.requestAreaOfInterest( AreaOfInterestRequest.Type.ADD, ROOM_7, null );
    print( context );

    System.out.println( "server renames Ann" );
    server.put( 0, 1, new JSONObject( "{name: Anna, team: red}" ), TEAM );
    print( context );
    System.out.println( "server adds Dee" );
    server.put( 0, 4, new JSONObject( "{name: Dee, team: red}" ), TEAM );
    print( context );
    System.out.println( "server removes Cid" );
    server.remove( 0, 3 );
    print( context );

    System.out.println( "update the filter to the blue team" );
    connector.requestAreaOfInterest( AreaOfInterestRequest.Type.UPDATE, TEAM, new JSONObject( "{team: blue}" ) );
    print( context );

    System.out.println( "unsubscribe from the team" );
    connector.requestAreaOfInterest( AreaOfInterestRequest.Type.REMOVE, TEAM, null );
    print( context );

    System.out.println( "connect a second time" );
    // Connecting while connected ends in ERROR, as the tests check.
    connector.connect();

    System.out.println( "an unreadable message" );
    connector.onMessageReceived( "{oops" );
    System.out.println( "state after it: " + connector.getState() );

    // The observer reads the connector, so it is disposed before the connector.
    observer.dispose();
    connector.dispose();
    System.out.println( "disposed: " + connector.isDisposed() );
  }

  private static void print( final WelvatorContext context )
  {
    System.out.println( "  team " + context.getStatus( TEAM ) + ", room " + context.getStatus( ROOM_7 ) );
    // Ids 1 to 4 cover the seeded people and Dee.
    for ( int id = 1; id <= 4; id++ )
    {
      final Entity person = context.findEntity( "Person", id );
      if ( null != person )
      {
        System.out.println( "  " + person );
      }
    }
    // Prints null when the room is not held.
    System.out.println( "  " + context.findEntity( "Room", 7 ) );
  }
}
