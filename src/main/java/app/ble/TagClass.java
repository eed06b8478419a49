/*
 * Lists the four TLV tag classes, each carrying a byte code from 0 to 3 that getValue returns.
 */
package app.ble;

/**
 * Defines the possible set of TLV tag classes.
 *
 */
public enum TagClass {
    /**
     * The universal tag class
     */
    Universal((byte) 0),
    /**
     * The application tag class
     */
    Application((byte) 1), 
    /**
     * The context specific tag class
     */
	ContextSpecific((byte) 2),
	/**
	 * The private tag class
	 */
	Private((byte) 3);
	/**
	 * Set once by the constructor. The codes follow declaration order, so the value equals
	 * ordinal() for every constant.
	 */
	private final byte value;

	TagClass(byte value) {
		this.value = value;
	}

	/**
	 * Returns the value associated with the current tag class.
	 *
	 * @return The byte value for the current tag class.
	 */
	public byte getValue() {
		return this.value;
	}
}
