/*
 * Adds no fields or methods to Egd; it only gives the recovery's egds a type of their own, so code
 * holding a constraint can tell them apart.
 */
package dalvezo;

import atom.EqualityAtom;
import atom.RelationalAtom;

import constraints.Egd;

import java.util.LinkedHashSet;

/**
 * An egd of the recovery. Where a null meets a constant the constant wins, and where two
 * constants differ the one of an origin atom wins.
 */
public class BEgd extends Egd {

	/**
	 * Constructor
	 * @param body body atoms
	 * @param head head equalities
	 */
	public BEgd(LinkedHashSet<RelationalAtom> body, LinkedHashSet<EqualityAtom> head) {
		super(body, head);
	}
}
