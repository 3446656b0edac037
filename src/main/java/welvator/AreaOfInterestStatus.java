/*
 * Channel request progress, in started and completed pairs for add, update, remove.
 */
package welvator;

enum AreaOfInterestStatus
{
  LOADING,
  LOADED,
  UPDATING,
  UPDATED,
  UNLOADING,
  UNLOADED
}
