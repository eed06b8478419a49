/*
 * Wraps a value that may be null; null means absent, and get returns it unchecked, null included.
 */
package app.ble;

/**
 * A value that may be absent.
 */
public class Maybe<T> {
    private final T value;

    private Maybe(T value) {
        this.value = value;
    }

    public static <T> Maybe<T> ofNullable(T value) {
        return new Maybe<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        return value;
    }
}
