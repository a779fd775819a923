/*
 * Represents a homomorphism as an ordered list of term mappings. It uses that list to map atoms
 * and instances, to compose with another such list, and to find every way to extend it so that a
 * list of atoms lands on atoms of an instance. The extension search (extensionsOnto, then
 * extendedOnto) is the core: isTriggerFor runs it for each body atom and isActiveTriggerFor runs
 * it for the whole tgd head. All lookups go through mappingFor, the first-match scan that every
 * mapping step shares. Extensions are always built on copies, so the receiver is never changed by
 * a search.
 */
package fenbedor;

import atom.EqualityAtom;
import atom.RelationalAtom;

import constraints.Constraint;
import constraints.Egd;
import constraints.Tgd;

import instance.Instance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import javafx.util.Pair;

import term.Term;

/**
 * A homomorphism: an ordered list of {@link TermMapping}s. A term is mapped by the first mapping
 * whose source equals it. The list may hold equal mappings that record different positions.
 */
public class Fenbedor {
	/** The mappings, in order */
	private final ArrayList<TermMapping> termMappings;

	/**
	 * Constructor of an empty Fenbedor.
	 */
	public Fenbedor() {
		this.termMappings = new ArrayList<TermMapping>();
	}

	/**
	 * Constructor of a copy that holds the same mappings in a list of its own.
	 * @param other {@link Fenbedor}
	 */
	public Fenbedor(Fenbedor other) {
		// Copies the list but not the mappings in it; extendedOnto relies on this so that
		// appending to the copy leaves the receiver as it was.
		this.termMappings = new ArrayList<TermMapping>(other.termMappings);
	}

	/**
	 * Returns the live list, so changes to it change this Fenbedor.
	 */
	public ArrayList<TermMapping> getTermMappings() {
		return termMappings;
	}

	/**
	 * Appends the mapping unless an equal one is held already.
	 * @param mapping {@link TermMapping}
	 */
	public void addMapping(TermMapping mapping) {
		// Duplicates are judged by TermMapping's equals through the list's contains; extendedOnto
		// bypasses this check and appends directly.
		if (!termMappings.contains(mapping))
			termMappings.add(mapping);
	}

	/**
	 * The first mapping whose source equals the term, or null.
	 */
	private TermMapping mappingFor(Term term) {
		// Linear scan in list order, so an earlier mapping of a term hides any later one for the
		// same source.
		for (TermMapping mapping : termMappings)
			if (mapping.getSource().equals(term))
				return mapping;
		return null;
	}

	/**
	 * Maps the term by the first mapping whose source equals it.
	 */
	private Term apply(Term term) {
		TermMapping mapping = mappingFor(term);
		// A term that no mapping covers maps to itself, so constants and unmapped variables pass
		// through unchanged.
		return mapping == null ? term : mapping.apply(term);
	}

	/**
	 * Maps each term of the atom by the first mapping whose source equals it. Name, negation,
	 * origin and provenance are kept.
	 * @param relationalAtom {@link RelationalAtom}
	 * @return the mapped atom
	 */
	public RelationalAtom applyMappingsTo(RelationalAtom relationalAtom) {
		RelationalAtom mappedAtom = new RelationalAtom(relationalAtom.getName(), null, relationalAtom.isNegated(),
				relationalAtom.isOrigin(), relationalAtom.getProvInfo());
		// Terms are added in their original order, one per source term, so the mapped atom keeps
		// the arity and positions of the source.
		relationalAtom.getTerms().forEach(term -> mappedAtom.getTerms().add(apply(term)));
		return mappedAtom;
	}

	/**
	 * Builds a new instance with the same schema, origin tag, schema tags and head atoms, and
	 * the atoms of the given one mapped.
	 * @param instance {@link Instance}
	 * @return the mapped instance
	 */
	public Instance applyMappingsTo(Instance instance) {
		Instance mappedInstance = new Instance(null, instance.getSchema(), instance.getOriginTag(),
				instance.getSchemaTags(), instance.getHeadAtoms());
		// Each atom is mapped on its own; the head atoms are handed over as they are, not mapped.
		instance.getRelationalAtoms().forEach(atom -> mappedInstance.addRelationalAtom(applyMappingsTo(atom)));
		return mappedInstance;
	}

	/**
	 * The composition: each mapping s -> t of this becomes s -> other(t), followed by the
	 * mappings of other whose source this does not map. A mapping whose target other changes
	 * records the target position of the mapping of other that changed it.
	 * @param other {@link Fenbedor} applied after this one
	 * @return the composed Fenbedor
	 */
	public Fenbedor composeWith(Fenbedor other) {
		Fenbedor composition = new Fenbedor();
		for (TermMapping mapping : termMappings) {
			TermMapping next = other.mappingFor(mapping.getTarget());
			Term target = next == null ? mapping.getTarget() : next.apply(mapping.getTarget());
			// When other has no mapping for the target, or maps it to itself, the original mapping
			// is kept with its recorded positions intact.
			if (target.equals(mapping.getTarget())) {
				composition.addMapping(mapping);
			} else {
				TermMapping composed = new TermMapping(mapping.getSource(), target);
				composed.setSourceTermRelationPosition(mapping.getSourceTermRelationPosition());
				// next cannot be null here, because the target only differs when other held a
				// mapping for it.
				composed.setTargetTermRelationPosition(next.getTargetTermRelationPosition());
				composition.addMapping(composed);
			}
		}
		// Mappings of other for terms this already maps are skipped, because the image of that
		// term has already passed through other in the first loop.
		for (TermMapping mapping : other.termMappings)
			if (mappingFor(mapping.getSource()) == null)
				composition.addMapping(mapping);
		return composition;
	}

	/**
	 * Every extension of this Fenbedor that maps each of the atoms onto one of the targets with
	 * the same name and arity: a constant only onto the equal constant, a null or a variable onto
	 * any term, the same one always onto the same term. Each occurrence of a null or a variable
	 * adds a mapping that records its source and target position. Negation is not compared.
	 * @param atoms the atoms to map, in order
	 * @param targets the atoms to map them onto
	 * @return the extensions, none if there is none
	 */
	public LinkedHashSet<Fenbedor> extensionsOnto(List<RelationalAtom> atoms, Collection<RelationalAtom> targets) {
		LinkedHashSet<Fenbedor> extensions = new LinkedHashSet<Fenbedor>();
		// Base case of the recursion: with no atoms left, the mappings gathered so far form one
		// complete extension.
		if (atoms.isEmpty()) {
			extensions.add(this);
			return extensions;
		}
		// Each target the first atom can map onto opens a branch, and the remaining atoms are
		// tried against all targets again, so two atoms may land on the same target. For atoms
		// [R(x)] and targets {R(1), R(2)} the result holds two extensions, x -> 1 and x -> 2.
		// Equal branches collapse because the set compares Fenbedors by their ordered lists.
		for (RelationalAtom target : targets) {
			Fenbedor extension = extendedOnto(atoms.get(0), target);
			if (extension != null)
				extensions.addAll(extension.extensionsOnto(atoms.subList(1, atoms.size()), targets));
		}
		return extensions;
	}

	/**
	 * This Fenbedor extended to map the atom onto the target, or null if it cannot be.
	 */
	private Fenbedor extendedOnto(RelationalAtom atom, RelationalAtom target) {
		// Name and arity must agree before any term is compared.
		if (!atom.getName().equals(target.getName()) || atom.getTerms().size() != target.getTerms().size())
			return null;
		Fenbedor extension = new Fenbedor(this);
		for (int i = 0; i < atom.getTerms().size(); i++) {
			Term term = atom.getTerms().get(i);
			Term image = target.getTerms().get(i);
			TermMapping held = extension.mappingFor(term);
			// A constant needs an equal image; any other term fails only when an earlier mapping
			// sends it elsewhere. For R(#b1, #b1) onto R(1, 2), position 0 adds #b1 -> 1, and
			// position 1 finds that mapping with target 1, which differs from 2, so null is
			// returned.
			if (term.isConstant() ? !term.equals(image) : held != null && !held.getTarget().equals(image))
				return null;
			// Constants get no mapping, since apply already leaves them as they are.
			if (!term.isConstant()) {
				TermMapping mapping = new TermMapping(term, image);
				mapping.setSourceTermRelationPosition(new Pair<>(atom, i));
				mapping.setTargetTermRelationPosition(new Pair<>(target, i));
				extension.termMappings.add(mapping);
			}
		}
		return extension;
	}

	/**
	 * Whether the atom, mapped, has the name and terms of an atom of the instance; origin,
	 * provenance and negation are not compared.
	 */
	private boolean matchesAtomOf(RelationalAtom atom, Instance instance) {
		// A non-empty result means at least one atom of the instance accepts this atom under the
		// current mappings.
		return !extensionsOnto(List.of(atom), instance.getRelationalAtoms()).isEmpty();
	}

	/**
	 * Whether this Fenbedor is a trigger for the constraint on the instance: every positive body
	 * atom, mapped, matches an atom of the instance, and no negated body atom does.
	 * @param instance {@link Instance}
	 * @param constraint {@link Constraint}
	 * @return true if it is a trigger
	 */
	public boolean isTriggerFor(Instance instance, Constraint constraint) {
		// Comparing the flag with the match result demands a match for a positive atom and the
		// absence of one for a negated atom; each body atom is checked separately.
		return constraint.getBody().stream().allMatch(atom -> atom.isNegated() != matchesAtomOf(atom, instance));
	}

	/**
	 * Whether this trigger is active. For a tgd: no extension of it over the head's existential
	 * variables maps every head atom onto an atom of the instance with the comparisons holding.
	 * For an egd: some head equality maps to two different terms.
	 * @param instance {@link Instance}
	 * @param constraint {@link Constraint}
	 * @return true if the trigger is active
	 */
	public boolean isActiveTriggerFor(Instance instance, Constraint constraint) {
		if (constraint instanceof Egd)
			return ((Egd) constraint).getHead().stream().anyMatch(equality -> !holds(equality));
		// Any constraint that is not an Egd is cast to Tgd here.
		Tgd tgd = (Tgd) constraint;
		// Universal variables are already bound by this trigger, so only existential head
		// variables are free to bind. With no comparisons allMatch is true, so the trigger is
		// active just when no extension exists at all.
		return extensionsOnto(new ArrayList<RelationalAtom>(tgd.getHead()), instance.getRelationalAtoms()).stream()
				.noneMatch(extension -> tgd.getComparisons().stream().allMatch(extension::holds));
	}

	/**
	 * Whether both terms of the equality map to the same term.
	 */
	private boolean holds(EqualityAtom equality) {
		// Unmapped terms stand for themselves, so x = x holds even without a mapping.
		return apply(equality.getTerm1()).equals(apply(equality.getTerm2()));
	}

	/**
	 * Applies the comparisons of the tgd to a derived atom: for each comparison t1 = t2, read
	 * under this Fenbedor, the atom's terms equal to mapped t1 become mapped t2. For y = 'c',
	 * S(a, #c1) becomes S(a, 'c').
	 * @param tgd {@link Tgd}
	 * @param atom the derived {@link RelationalAtom}
	 * @return a new atom with the comparisons applied
	 */
	public RelationalAtom applyComparisons(Tgd tgd, RelationalAtom atom) {
		// Works on a copy, so the atom passed in keeps its terms.
		RelationalAtom result = atom.copy();
		for (EqualityAtom comparison : tgd.getComparisons()) {
			Term from = apply(comparison.getTerm1());
			Term to = apply(comparison.getTerm2());
			// Comparisons run in order, each on the atom already rewritten by the ones before it.
			result.getTerms().replaceAll(term -> term.equals(from) ? to : term);
		}
		return result;
	}

	@Override
	public String toString() {
		// Prints the mappings comma-separated inside braces; an empty Fenbedor prints as {}.
		return termMappings.stream().map(TermMapping::toString).collect(Collectors.joining(", ", "{", "}"));
	}

	@Override
	public int hashCode() {
		// Both hashCode and equals use the ordered list, so the same mappings in another order
		// give unequal Fenbedors; the LinkedHashSet in extensionsOnto deduplicates on this.
		return termMappings.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Fenbedor && termMappings.equals(((Fenbedor) obj).termMappings);
	}
}
