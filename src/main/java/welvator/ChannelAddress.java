package welvator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A channel of a system, or an instance of it when the root id is given.
 */
record ChannelAddress( int schemaId, int channelId, @Nullable Integer rootId )
{
  @Nonnull
  @Override
  public String toString()
  {
    return schemaId + "." + channelId + ( null == rootId ? "" : "." + rootId );
  }
}
