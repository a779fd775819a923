/*
 * Represents one relation fact or pattern as a name plus an ordered term list, with flags for
 * negation and origin. Every constructor funnels into the five-argument one. Provenance and
 * adornments ride along as extra data that copy() carries over. Because they stay out of equals
 * and hashCode, setting them never moves an atom within a hash set.
 */
package atom;

import fenbedor.Fenbedor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import term.Term;

import termination.Adornment;

/**
 * An atom of a relation, such as R(a, b). It may be negated (in a tgd body), come from the
 * original instance (origin), carry provenance and, in the termination test, adornments.
 * Equality takes in name, terms, negation and origin, but neither provenance nor adornments.
 */
public class RelationalAtom extends Atom implements Comparable<RelationalAtom> {
	/** Name of the relation */
	private final String name;
	/** Terms of the atom, in the order of the relation's attributes */
	private final ArrayList<Term> terms;
	/**
	 * True marks a negated body literal; it prints as a "not " prefix and makes hasFenbedorTo
	 * false against an atom whose negation differs.
	 */
	private final boolean negated;
	/**
	 * Part of equals and hashCode but not of the printed form, so two atoms that print alike can
	 * still be unequal.
	 */
	private final boolean origin;
	/**
	 * The only field that is not final; it is left out of equals and hashCode.
	 */
	private ProvenanceInformation provInfo;
	/**
	 * Starts empty for every atom and is filled only through the live list that getAdornments
	 * returns.
	 */
	private final ArrayList<Adornment> adornments = new ArrayList<Adornment>();

	/**
	 * Constructor of an atom with neither name nor terms.
	 */
	public RelationalAtom() {
		// Delegates with a null name, so the atom gets an empty term list and getName returns
		// null.
		this(null);
	}

	/**
	 * Constructor of an atom with no terms yet.
	 * @param name name of the relation
	 */
	public RelationalAtom(String name) {
		this(name, null);
	}

	/**
	 * Constructor of a plain atom.
	 * @param name name of the relation
	 * @param terms its terms, kept by reference
	 */
	public RelationalAtom(String name, ArrayList<Term> terms) {
		this(name, terms, false, false, null);
	}

	/**
	 * Constructor
	 * @param name name of the relation
	 * @param terms its terms, kept by reference; null gives an empty list
	 * @param negated whether the atom is negated
	 * @param origin whether the atom comes from the original instance
	 * @param provInfo its provenance, or null
	 */
	public RelationalAtom(String name, ArrayList<Term> terms, boolean negated, boolean origin,
			ProvenanceInformation provInfo) {
		this.name = name;
		// Replacing null here lets getTerms, toString and copy assume that a list always exists.
		this.terms = terms == null ? new ArrayList<Term>() : terms;
		this.negated = negated;
		this.origin = origin;
		this.provInfo = provInfo;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * @return the name of the relation, as {@link #getName()}
	 */
	public String getRelationName() {
		return name;
	}

	/**
	 * Returns the live list, so changes to it change this atom.
	 */
	public ArrayList<Term> getTerms() {
		return terms;
	}

	public boolean isNegated() {
		return negated;
	}

	public boolean isOrigin() {
		return origin;
	}

	public ProvenanceInformation getProvInfo() {
		return provInfo;
	}

	public void setProvInfo(ProvenanceInformation provInfo) {
		this.provInfo = provInfo;
	}

	/**
	 * Returns the live list of adornments used by the termination test.
	 */
	public ArrayList<Adornment> getAdornments() {
		return adornments;
	}

	/**
	 * A copy with the same name, flags, provenance and adornments, and its own term list.
	 */
	@Override
	public RelationalAtom copy() {
		// The term list is copied one level deep: the Term objects, the provenance object and the
		// Adornment objects stay shared with this atom.
		RelationalAtom copy = new RelationalAtom(name, new ArrayList<Term>(terms), negated, origin, provInfo);
		copy.adornments.addAll(adornments);
		return copy;
	}

	/**
	 * Whether there is a homomorphism from this atom to the other: both have the same name, arity
	 * and negation, a constant maps only onto the equal constant, and a null or variable maps
	 * onto any term, the same one always onto the same term.
	 * @param other {@link RelationalAtom}
	 * @return true if there is such a homomorphism
	 */
	public boolean hasFenbedorTo(RelationalAtom other) {
		// Negation is compared here directly. The rest of the match depends on whether Fenbedor
		// finds at least one extension of this single atom onto the other.
		return negated == other.negated
				&& !new Fenbedor().extensionsOnto(List.of(this), List.of(other)).isEmpty();
	}

	/**
	 * Orders by the printed form, so name first and then terms.
	 */
	@Override
	public int compareTo(RelationalAtom other) {
		// For example "R(a)" sorts before "S(a)", and a negated atom sorts by its "not " prefix
		// first.
		return toString().compareTo(other.toString());
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder(negated ? "not " : "");
		b.append(name).append("(");
		String sep = "";
		for (Term term : terms) {
			b.append(sep).append(term);
			sep = ", ";
		}
		return b.append(")").toString();
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, terms, negated, origin);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof RelationalAtom))
			return false;
		RelationalAtom other = (RelationalAtom) obj;
		// Terms are compared by list equality, so order matters: R(a, b) differs from R(b, a).
		return negated == other.negated && origin == other.origin && Objects.equals(name, other.name)
				&& terms.equals(other.terms);
	}
}
