package app.ble;

/**
 * There are exactly two values, so a switch on LEFT and RIGHT covers every case.
 */
public enum Side {
  LEFT,
  RIGHT
}
