/*
 * Plain holder for a packet's code, version, length and body.
 */
package app.album;

public final class PacketHeader {
  public int code;

  public int version;

  public int length;

  public Object body;
}
