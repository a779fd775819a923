/*
 * Wraps a string value with value-based equality, so constants built separately match each other
 * in sets, mappings and atom comparisons.
 */
package term;

/**
 * A constant, equal to another constant of the same value. It prints as its value.
 */
public class Constant extends Term {
	/** Value of the constant */
	private final String value;

	/**
	 * Constructor
	 * @param value the value of the constant
	 */
	public Constant(String value) {
		this.value = value;
	}

	@Override
	public boolean isConstant() {
		return true;
	}

	@Override
	public String toString() {
		return value;
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// A Constant never equals a Null or a Variable, even when they print the same text.
		return obj instanceof Constant && value.equals(((Constant) obj).value);
	}
}
