package app.ble;

/**
 * The direction in which ByteUtils.rotate turns the bytes.
 */
public enum Side {
  LEFT,
  RIGHT
}
