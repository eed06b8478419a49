/*
 * Immutable holder of a read access level, made through the Builder, which can be reused for
 * further builds.
 */
package app.ble;

/**
 * Options of one lock operation: the read access level granted to the lock.
 */
public class ConnectionOptions {
    private final int level;

    private ConnectionOptions(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public static class Builder {
        /**
         * Stays 0 when level is never called before build.
         */
        private int level;

        public Builder level(int level) {
            this.level = level;
            return this;
        }

        public ConnectionOptions build() {
            return new ConnectionOptions(level);
        }
    }
}
