package app.ble;

/**
 * Any enum can implement this without extra code, because enums already provide name().
 */
public interface Labeled {
    String name();
}
