/*
 * Serves as the base of all dependencies. It holds a body of relational atoms and an optional
 * scope, leaves the head's type to each subclass, and prints itself as body, arrow, head using the
 * shared join helper.
 */
package constraints;

import atom.Atom;
import atom.RelationalAtom;

import java.util.LinkedHashSet;
import java.util.stream.Collectors;

/**
 * An integrity constraint: a body of {@link RelationalAtom}s and a head of atoms.
 */
public abstract class Constraint {
	/** Body of the constraint */
	protected final LinkedHashSet<RelationalAtom> body;
	/** Scope of the constraint; null until set */
	private ScopeType scopeType;

	/**
	 * Constructor
	 * @param body the body atoms, kept by reference
	 */
	protected Constraint(LinkedHashSet<RelationalAtom> body) {
		// No copy is made, so later changes to the caller's set change this constraint's body.
		this.body = body;
	}

	/**
	 * Returns the live set of body atoms.
	 */
	public LinkedHashSet<RelationalAtom> getBody() {
		return body;
	}

	/**
	 * Returns the live set of head atoms.
	 */
	public abstract LinkedHashSet<? extends Atom> getHead();

	public ScopeType getScopeType() {
		return scopeType;
	}

	public void setScopeType(ScopeType scopeType) {
		this.scopeType = scopeType;
	}

	/**
	 * Prints "body -> head", e.g. "R(?x1) -> S(?x1, ?!y1)".
	 */
	@Override
	public String toString() {
		return join(body) + " -> " + join(getHead());
	}

	/**
	 * Joins the printed atoms with commas.
	 */
	protected static String join(LinkedHashSet<? extends Atom> atoms) {
		// Iterates in insertion order, so the printed form follows the order in which atoms were
		// added; an empty set prints nothing.
		return atoms.stream().map(Object::toString).collect(Collectors.joining(", "));
	}
}
