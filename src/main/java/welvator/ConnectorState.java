/*
 * Connector lifecycle; ERROR follows a failed connect, disconnect or fatal error.
 */
package welvator;

enum ConnectorState
{
  DISCONNECTED,
  CONNECTED,
  ERROR
}
