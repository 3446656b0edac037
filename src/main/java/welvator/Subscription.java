/*
 * Records one channel subscription and its current filter, which resubscribing the same address
 * replaces in place.
 */
package welvator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class Subscription
{
  @Nonnull
  private final ChannelAddress _address;
  @Nullable
  private Object _filter;

  Subscription( @Nonnull final ChannelAddress address, @Nullable final Object filter )
  {
    _address = address;
    _filter = filter;
  }

  @Nullable
  Object getFilter()
  {
    return _filter;
  }

  void setFilter( @Nullable final Object filter )
  {
    _filter = filter;
  }
}
