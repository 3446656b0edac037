package welvator;

import java.util.List;
import javax.annotation.Nonnull;

/**
 * What a connector talks to the server through. A transport may call back before the call that
 * caused it returns, and hands every message from the server to {@link Connector#onMessageReceived}.
 */
interface Transport
{
  /**
   * Report to this connector from now on.
   */
  void bind( @Nonnull Connector connector );

  /**
   * Report to no connector from now on.
   */
  void unbind();

  /**
   * Later {@link Connector#onConnected()}, or {@link Connector#onConnectFailure()}.
   */
  void connect();

  /**
   * Later {@link Connector#onDisconnected()}, or {@link Connector#onDisconnectFailure()}.
   */
  void disconnect();

  /**
   * The server answers with one message that carries the request id.
   */
  void requestAreasOfInterest( int requestId, @Nonnull List<AreaOfInterestRequest> requests );
}
