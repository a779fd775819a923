/*
 * Formats a relational atom as text, placing its adornments, when it has any, after a caret
 * between the relation name and the term list.
 */
package termination;

import atom.RelationalAtom;

import java.util.stream.Collectors;

/**
 * The printing of adorned atoms for the termination test.
 */
public final class ConstraintRewriting {

	private ConstraintRewriting() {
	}

	/**
	 * Prints the relation name with its adornments and terms: R(?x1, ?y1) adorned bounded, then
	 * free (index 0, no variable, no skolem adornments), prints as {@code R^bf^r0_()(?x1, ?y1)};
	 * an atom without adornments prints as {@code R(?x1, ?y1)}.
	 * @param atom {@link RelationalAtom}
	 * @return the printed atom
	 */
	public static String stringifyAtom(RelationalAtom atom) {
		// Adornments are joined with no separator, each one supplying its own text.
		String adornments = atom.getAdornments().stream().map(Adornment::toString).collect(Collectors.joining());
		// Terms print through their own toString, so variables keep their ? or ?! prefix and nulls
		// their #.
		String terms = atom.getTerms().stream().map(Object::toString).collect(Collectors.joining(", "));
		return atom.getName() + (adornments.isEmpty() ? "" : "^" + adornments) + "(" + terms + ")";
	}
}
