/*
 * The two values that the type of an Adornment can take.
 */
package termination;

/**
 * Type of an {@link Adornment}: bounded or free.
 */
public enum AdornmentType {
	BOUNDED, FREE
}
