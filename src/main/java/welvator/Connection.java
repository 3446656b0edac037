package welvator;

import arez.Disposable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import org.json.JSONObject;

/**
 * The queues of one session with the server.
 */
final class Connection
  implements Disposable
{
  @Nonnull
  final List<AreaOfInterestRequest> _pendingRequests = new ArrayList<>();
  /**
   * The batch sent to the server and not yet answered; empty when none is in flight.
   */
  @Nonnull
  final List<AreaOfInterestRequest> _inFlight = new ArrayList<>();
  int _lastRequestId;
  @Nonnull
  final Deque<JSONObject> _pendingMessages = new ArrayDeque<>();
  @Nullable
  JSONObject _currentMessage;
  private boolean _disposed;

  @Override
  public void dispose()
  {
    _pendingRequests.clear();
    _inFlight.clear();
    _pendingMessages.clear();
    _currentMessage = null;
    _disposed = true;
  }

  @Override
  public boolean isDisposed()
  {
    return _disposed;
  }
}
