/*
 * Pairs the inherited body with a head of relational atoms and a set of head comparisons, and
 * prints the comparisons after the head.
 */
package constraints;

import atom.EqualityAtom;
import atom.RelationalAtom;

import java.util.LinkedHashSet;

/**
 * A tuple-generating dependency. Its head may come with comparisons over head variables and
 * constants, e.g. R(x) -> S(x, y), y = 'c'.
 */
public class Tgd extends Constraint {
	/** Head of the tgd */
	private final LinkedHashSet<RelationalAtom> head;
	/** Comparisons of the head */
	private final LinkedHashSet<EqualityAtom> comparisons;

	/**
	 * Constructor of a tgd without comparisons.
	 * @param body body atoms
	 * @param head head atoms
	 */
	public Tgd(LinkedHashSet<RelationalAtom> body, LinkedHashSet<RelationalAtom> head) {
		// A fresh empty set means getComparisons never returns null for tgds built through this
		// constructor.
		this(body, head, new LinkedHashSet<EqualityAtom>());
	}

	/**
	 * Constructor
	 * @param body body atoms
	 * @param head head atoms
	 * @param comparisons equalities that the derived head atoms must satisfy
	 */
	public Tgd(LinkedHashSet<RelationalAtom> body, LinkedHashSet<RelationalAtom> head,
			LinkedHashSet<EqualityAtom> comparisons) {
		super(body);
		this.head = head;
		this.comparisons = comparisons;
	}

	@Override
	public LinkedHashSet<RelationalAtom> getHead() {
		return head;
	}

	public LinkedHashSet<EqualityAtom> getComparisons() {
		return comparisons;
	}

	@Override
	public String toString() {
		// With no comparisons the output matches Constraint's. Otherwise the comparisons follow
		// the head after a comma, in insertion order, each printed as left = right.
		return comparisons.isEmpty() ? super.toString() : super.toString() + ", " + join(comparisons);
	}
}
