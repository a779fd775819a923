/*
 * Holds an equality between two terms, printed as "left = right" and always named "="; both terms
 * are fixed at construction.
 */
package atom;

import term.Term;

/**
 * An equality of two terms, as in the head of an egd or among the comparisons of a tgd.
 */
public class EqualityAtom extends Atom {
	/** Left term of the equality */
	private final Term term1;
	/** Right term of the equality */
	private final Term term2;

	/**
	 * Constructor
	 * @param term1 left {@link Term}
	 * @param term2 right {@link Term}
	 */
	public EqualityAtom(Term term1, Term term2) {
		this.term1 = term1;
		this.term2 = term2;
	}

	public Term getTerm1() {
		return term1;
	}

	public Term getTerm2() {
		return term2;
	}

	@Override
	public String getName() {
		return "=";
	}

	@Override
	public EqualityAtom copy() {
		// Both fields are final, so the copy simply refers to the same two term objects.
		return new EqualityAtom(term1, term2);
	}

	@Override
	public String toString() {
		return term1 + " = " + term2;
	}
}
