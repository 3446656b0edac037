package welvator;

import javax.annotation.Nonnull;

final class SystemSchema
{
  private final int _id;
  @Nonnull
  private final String[] _entities;

  SystemSchema( final int id, @Nonnull final String... entities )
  {
    _id = id;
    _entities = entities;
  }

  int getId()
  {
    return _id;
  }

  /**
   * Return the name of the entity type with the given type id.
   */
  @Nonnull
  String getEntity( final int typeId )
  {
    return _entities[ typeId ];
  }
}
