/*
 * Represents an equality-generating dependency by pairing the inherited body with a set of
 * equalities as its head, which getHead returns live.
 */
package constraints;

import atom.EqualityAtom;
import atom.RelationalAtom;

import java.util.LinkedHashSet;

/**
 * An equality-generating dependency: where the body holds, the terms of each head equality are
 * equal.
 */
public class Egd extends Constraint {
	/** Head of the egd */
	private final LinkedHashSet<EqualityAtom> head;

	/**
	 * Constructor
	 * @param body body atoms
	 * @param head head equalities
	 */
	public Egd(LinkedHashSet<RelationalAtom> body, LinkedHashSet<EqualityAtom> head) {
		super(body);
		// Kept by reference, like the body.
		this.head = head;
	}

	@Override
	public LinkedHashSet<EqualityAtom> getHead() {
		return head;
	}
}
