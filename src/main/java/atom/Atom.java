package atom;

/**
 * An atom of a constraint, an instance or a query: a {@link RelationalAtom} or an
 * {@link EqualityAtom}.
 */
public abstract class Atom {

	/**
	 * @return the name of the atom
	 */
	public abstract String getName();

	/**
	 * @return a copy of this atom with its own term list
	 */
	public abstract Atom copy();
}
