/*
 * Defines the three kind tests that every term answers. Each subclass overrides only its own test,
 * so exactly one of them is true for a Constant, a Null or a Variable.
 */
package term;

/**
 * A term of an atom: a {@link Constant}, a labelled {@link Null} or a {@link Variable}.
 * Terms are immutable values.
 */
public abstract class Term {

	/**
	 * @return true if this term is a {@link Constant}
	 */
	public boolean isConstant() {
		return false;
	}

	/**
	 * @return true if this term is a {@link Null}
	 */
	public boolean isNull() {
		return false;
	}

	/**
	 * @return true if this term is a {@link Variable}
	 */
	public boolean isVariable() {
		return false;
	}
}
