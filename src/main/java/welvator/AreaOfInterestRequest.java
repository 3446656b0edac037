/*
 * One queued add, update or remove of a channel, with its filter.
 */
package welvator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

record AreaOfInterestRequest( @Nonnull Type type, @Nonnull ChannelAddress address, @Nullable Object filter )
{
  enum Type
  {
    ADD,
    UPDATE,
    REMOVE
  }
}
