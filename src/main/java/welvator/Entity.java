/*
 * Holds one replicated entity's type name, id, current JSON data and the channel addresses holding
 * it; data starts as an empty object.
 */
package welvator;

import java.util.HashSet;
import java.util.Set;
import javax.annotation.Nonnull;
import org.json.JSONObject;

/**
 * A replicated entity: its data and the channels that hold it.
 */
final class Entity
{
  @Nonnull
  private final String _type;
  private final int _id;
  @Nonnull
  private JSONObject _data = new JSONObject();
  /**
   * Changed in place through getChannels: connectors replace its contents on each data update, and
   * the context drops the entity once it empties.
   */
  @Nonnull
  private final Set<ChannelAddress> _channels = new HashSet<>();

  Entity( @Nonnull final String type, final int id )
  {
    _type = type;
    _id = id;
  }

  @Nonnull
  JSONObject getData()
  {
    return _data;
  }

  void setData( @Nonnull final JSONObject data )
  {
    _data = data;
  }

  @Nonnull
  Set<ChannelAddress> getChannels()
  {
    return _channels;
  }

  @Nonnull
  @Override
  public String toString()
  {
    // Example: Person/1 {"name":"Ann"} in [1.0].
    return _type + "/" + _id + " " + _data + " in " + _channels;
  }
}
