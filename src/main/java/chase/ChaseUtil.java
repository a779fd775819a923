/*
 * Provides stateless helpers for the chase. They find triggers as Fenbedor extensions of a
 * constraint's positive body, test whether a trigger touches new facts, strip source relations,
 * mint nulls and existential variables from per-attribute counters, and turn an equality into a
 * term mapping by a fixed term order. Only incrementCounter changes a counter. nullCheck and the
 * create methods read its current value, so they see the same index until the counter is raised.
 */
package chase;

import atom.RelationalAtom;

import constraints.Constraint;

import fenbedor.Fenbedor;
import fenbedor.TermMapping;

import instance.Instance;
import instance.SchemaTag;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import term.Null;
import term.Term;
import term.Variable;
import term.VariableType;

/**
 * Helpers of the {@link Chase}.
 */
public final class ChaseUtil {

	/**
	 * Terms from least to greatest: constants, universal variables, existential variables, nulls;
	 * then by name and by index.
	 */
	private static final Comparator<Term> TERM_ORDER = Comparator.comparingInt(ChaseUtil::rank)
			.thenComparing(ChaseUtil::nameOf).thenComparingInt(ChaseUtil::indexOf);

	private ChaseUtil() {
	}

	/**
	 * Every homomorphism from the positive body atoms of the constraint into the atoms of the
	 * instance. Each has a mapping for every variable occurrence of the body, recording the body
	 * atom and the instance's atom with the position.
	 * @param instance {@link Instance}
	 * @param constraint {@link Constraint}
	 * @return the triggers
	 */
	public static LinkedHashSet<Fenbedor> generateTriggers(Instance instance, Constraint constraint) {
		// Negated body atoms are filtered out first, so they never take part in matching.
		return new Fenbedor().extensionsOnto(positiveBody(constraint), instance.getRelationalAtoms());
	}

	private static List<RelationalAtom> positiveBody(Constraint constraint) {
		return constraint.getBody().stream().filter(atom -> !atom.isNegated()).collect(Collectors.toList());
	}

	/**
	 * Whether some positive body atom, mapped by the trigger, matches an atom of the new facts.
	 * @param constraint {@link Constraint}
	 * @param trigger {@link Fenbedor}
	 * @param newFacts {@link Instance}
	 * @return true if the trigger uses a new fact
	 */
	public static boolean constraintIntersectsNewFacts(Constraint constraint, Fenbedor trigger, Instance newFacts) {
		// Each positive body atom is tried alone against the new facts, extending the given
		// trigger. The scan stops at the first atom with any extension, and an empty positive body
		// gives false.
		return positiveBody(constraint).stream()
				.anyMatch(atom -> !trigger.extensionsOnto(List.of(atom), newFacts.getRelationalAtoms()).isEmpty());
	}

	/**
	 * Removes the atoms and schema entries of the relations tagged SOURCE.
	 * @param instance {@link Instance}
	 */
	public static void removeSourceRelationsFrom(Instance instance) {
		if (instance.getSchemaTags() == null)
			return;
		instance.getSchemaTags().forEach((relation, tag) -> {
			if (tag == SchemaTag.SOURCE) {
				// Both the atoms and the schema entry are removed, so the instance no longer lists
				// the relation; the tags map is left as it is.
				instance.getRelationalAtoms().removeIf(atom -> atom.getName().equals(relation));
				instance.getSchema().remove(relation);
			}
		});
	}

	/**
	 * Counts the counter of the key one up.
	 * @param counter counters by key
	 * @param key the key
	 */
	public static void incrementCounter(HashMap<String, Integer> counter, String key) {
		// An absent key starts at 1: a fresh "room" counter becomes 1, and a second call makes it
		// 2.
		counter.merge(key, 1, Integer::sum);
	}

	/**
	 * Whether no null and no variable with the attribute's name and the counter's current index
	 * occurs in the instance.
	 * @param instance {@link Instance}
	 * @param nullCounter counters by attribute
	 * @param attribute the attribute
	 * @return true if the index is free
	 */
	public static boolean nullCheck(Instance instance, HashMap<String, Integer> nullCounter, String attribute) {
		// The attribute must already have a counter, since unboxing a missing entry throws.
		// Variables are checked too: with counter 2, any null or variable named after the
		// attribute with index 2 makes the result false.
		int index = nullCounter.get(attribute);
		return instance.getRelationalAtoms().stream().flatMap(atom -> atom.getTerms().stream())
				.noneMatch(term -> !term.isConstant() && nameOf(term).equals(attribute) && indexOf(term) == index);
	}

	/**
	 * @return a new null named after the attribute with the counter's current index
	 */
	public static Null createNewNull(String attribute, HashMap<String, Integer> nullCounter) {
		// Reads the counter without raising it, so repeated calls give nulls with the same name
		// and index.
		return new Null(attribute, nullCounter.get(attribute));
	}

	/**
	 * @return a new existential variable named after the attribute with the counter's current index
	 */
	public static Variable createNewExistsVariable(String attribute, HashMap<String, Integer> nullCounter) {
		return new Variable(VariableType.EXISTS, attribute, nullCounter.get(attribute));
	}

	/**
	 * Adds the mapping from the variable to the term to the Fenbedor.
	 * @return the added mapping
	 */
	public static TermMapping addTermMapping(Variable variable, Term term, Fenbedor fenbedor) {
		TermMapping mapping = new TermMapping(variable, term);
		fenbedor.getTermMappings().add(mapping);
		return mapping;
	}

	public static boolean bothTermTypesAreConst(Term leftTerm, Term rightTerm) {
		return leftTerm.isConstant() && rightTerm.isConstant();
	}

	public static boolean bothTermValuesAreEqual(Term leftTerm, Term rightTerm) {
		return leftTerm.equals(rightTerm);
	}

	/**
	 * @return true if the two terms differ
	 */
	public static boolean shouldExecuteMapping(Term leftTerm, Term rightTerm) {
		return !leftTerm.equals(rightTerm);
	}

	/**
	 * A mapping from the greater term to the lesser one, so that a null gives way to a constant
	 * and a later null to an earlier one.
	 * @return the mapping
	 */
	public static TermMapping buildMaxToMinMapping(Term leftTerm, Term rightTerm) {
		// Only a strictly greater left term maps left to right; on a tie, the right term is the
		// source. A null ranks 3 and a constant 0, so the null maps to the constant. For two nulls
		// of one name with indexes 2 and 1, index 2 maps to 1.
		return TERM_ORDER.compare(leftTerm, rightTerm) > 0 ? new TermMapping(leftTerm, rightTerm)
				: new TermMapping(rightTerm, leftTerm);
	}

	private static int rank(Term term) {
		if (term.isConstant())
			return 0;
		if (term.isNull())
			return 3;
		// Any term that is neither constant nor null is cast to Variable, and universal variables
		// rank before existential ones.
		return ((Variable) term).getVariableType() == VariableType.FOR_ALL ? 1 : 2;
	}

	private static String nameOf(Term term) {
		if (term.isNull())
			return ((Null) term).getName();
		// Constants fall back to their printed form, so they sort among themselves by that text.
		return term.isVariable() ? ((Variable) term).getIndexName() : term.toString();
	}

	private static int indexOf(Term term) {
		if (term.isNull())
			return ((Null) term).getIndex();
		return term.isVariable() ? ((Variable) term).getIndex() : 0;
	}
}
