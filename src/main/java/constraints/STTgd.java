/*
 * Marks a tgd as source-to-target and adds a way to copy its body atoms.
 */
package constraints;

import atom.RelationalAtom;

import java.util.LinkedHashSet;

/**
 * A source-to-target tgd: its body holds source relations and its head target relations.
 */
public class STTgd extends Tgd {

	/**
	 * Constructor
	 * @param body body atoms over source relations
	 * @param head head atoms over target relations
	 */
	public STTgd(LinkedHashSet<RelationalAtom> body, LinkedHashSet<RelationalAtom> head) {
		super(body, head);
	}

	/**
	 * @return copies of the body atoms
	 */
	public LinkedHashSet<RelationalAtom> copyBody() {
		LinkedHashSet<RelationalAtom> copy = new LinkedHashSet<RelationalAtom>();
		// Each atom is copied with its own term list, so the copies' lists can change without
		// touching this tgd; the Term objects themselves are shared.
		body.forEach(atom -> copy.add(atom.copy()));
		return copy;
	}
}
