/*
 * Supplies the steps around inverting a schema mapping and recovering instances. These include
 * filtering a schema by tag, chasing an input, keeping nulls apart across instances, inverting s-t
 * tgds, and reasoning over disjunctive sets by their head relations. The mapping helpers work
 * together: addTermMapping records null-to-term pairs between two atoms, hasConflictingNulls and
 * fenbedorIsExpandable consult those pairs, and applyTermMappings applies them to an atom or a
 * whole instance.
 */
package dalvezo;

import atom.RelationalAtom;

import chase.Chase;

import constraints.STTgd;

import fenbedor.Fenbedor;
import fenbedor.TermMapping;

import instance.Instance;
import instance.SchemaTag;

import io.SingleInput;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import term.Null;
import term.Term;
import term.Variable;
import term.VariableType;

/**
 * Helpers of the {@link DalvezoTechniques}.
 */
public final class DalvezoUtil {

	private DalvezoUtil() {
	}

	/**
	 * @return the relations of the instance's schema that carry the tag
	 */
	public static HashMap<String, LinkedHashMap<String, String>> getSchemaForSchemaTag(Instance instance, SchemaTag schemaTag) {
		HashMap<String, LinkedHashMap<String, String>> schema = new HashMap<String, LinkedHashMap<String, String>>();
		// Without tags the result is empty. A tagged relation absent from the schema is skipped,
		// and attribute maps are put in as they are, not copied here.
		if (instance.getSchemaTags() != null)
			instance.getSchemaTags().forEach((relation, tag) -> {
				if (tag == schemaTag && instance.getSchema().containsKey(relation))
					schema.put(relation, instance.getSchema().get(relation));
			});
		return schema;
	}

	/**
	 * @return the chased instance of the input under its constraints
	 */
	public static Instance runChase(SingleInput input) {
		return Chase.chase(input.getInstance(), input.getConstraints());
	}

	/**
	 * Makes the nulls of the instances disjoint: a null that occurs in an earlier instance gets,
	 * in the later one, a fresh index of its name that no instance uses. The atoms of such an
	 * instance are replaced by renamed ones; instances that share no null stay as they are.
	 * @param instances the instances, in order
	 */
	public static void makeDisjunctNulls(Collection<Instance> instances) {
		// Collecting every null first means a fresh index is never one that a later instance
		// already uses.
		HashSet<Null> used = new HashSet<Null>();
		instances.forEach(instance -> used.addAll(nullsOf(instance)));
		HashSet<Null> seen = new HashSet<Null>();
		for (Instance instance : instances) {
			HashSet<TermMapping> renaming = new HashSet<TermMapping>();
			for (Null shared : nullsOf(instance)) {
				// Only nulls met in an earlier instance are renamed, so the first instance always
				// keeps its nulls.
				if (!seen.contains(shared))
					continue;
				Null fresh = shared;
				// The loop starts from the shared null itself, which is in used, so it always runs
				// at least once. For example, with nulls N index 1 and N index 2 in used and index
				// 1 shared, index 2 is tried and found used, then index 3 is tried and found free.
				for (int index = shared.getIndex() + 1; used.contains(fresh); index++)
					fresh = new Null(shared.getName(), index);
				// Recording the fresh null keeps a second shared null of the same name from
				// receiving the same index.
				used.add(fresh);
				renaming.add(new TermMapping(shared, fresh));
			}
			if (!renaming.isEmpty()) {
				// The renamed atoms are taken before clearing, since applyTermMappings reads the
				// instance's current atoms.
				LinkedHashSet<RelationalAtom> renamed = applyTermMappings(instance, renaming).getRelationalAtoms();
				instance.clearRelationalAtoms();
				instance.getRelationalAtoms().addAll(renamed);
			}
			// Added after renaming, so the instance's new nulls, not the replaced ones, count as
			// seen for later instances.
			seen.addAll(nullsOf(instance));
		}
	}

	private static LinkedHashSet<Null> nullsOf(Instance instance) {
		return instance.getRelationalAtoms().stream().flatMap(atom -> atom.getTerms().stream())
				.filter(Term::isNull).map(term -> (Null) term).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * Inverts an s-t tgd: body and head swap, the existential variables of the old head become
	 * universal in the new body, and the universal variables of the old body that the old head
	 * lacks become existential in the new head. R(a1, b1) -> S(a1) gives S(a1) -> R(a1, b1) with
	 * b1 existential.
	 * @param sttgd {@link STTgd}
	 * @return the inverted tgd
	 */
	public static STTgd invert(STTgd sttgd) {
		// Gathers every term of the old head, so a body variable that also appears in the head
		// stays universal in the new head.
		Set<Term> headTerms = sttgd.getHead().stream().flatMap(atom -> atom.getTerms().stream()).collect(Collectors.toSet());
		LinkedHashSet<RelationalAtom> body = new LinkedHashSet<RelationalAtom>();
		sttgd.getHead().forEach(atom -> body.add(retyped(atom, VariableType.EXISTS, Set.of())));
		LinkedHashSet<RelationalAtom> head = new LinkedHashSet<RelationalAtom>();
		// Old body atoms become the new head, and universal variables absent from the old head
		// turn existential.
		sttgd.getBody().forEach(atom -> head.add(retyped(atom, VariableType.FOR_ALL, headTerms)));
		return new STTgd(body, head);
	}

	/**
	 * A copy of the atom in which the variables of the given type, but those kept, take the
	 * other type.
	 */
	private static RelationalAtom retyped(RelationalAtom atom, VariableType type, Set<Term> kept) {
		VariableType otherType = type == VariableType.EXISTS ? VariableType.FOR_ALL : VariableType.EXISTS;
		RelationalAtom copy = atom.copy();
		// A variable is rebuilt with the same index name and index but the other type; constants,
		// nulls and kept terms pass through unchanged.
		copy.getTerms().replaceAll(term -> term.isVariable() && ((Variable) term).getVariableType() == type
				&& !kept.contains(term) ? new Variable(otherType, ((Variable) term).getIndexName(), ((Variable) term).getIndex()) : term);
		return copy;
	}

	/**
	 * @return the relation names that occur in the head of every tgd of the set
	 */
	public static LinkedHashSet<String> headRelationsIntersection(LinkedHashSet<STTgd> disjunctiveSet) {
		LinkedHashSet<String> intersection = null;
		for (STTgd sttgd : disjunctiveSet) {
			LinkedHashSet<String> headRelations = headRelations(sttgd);
			// The first tgd's relation set seeds the result and later ones narrow it: heads {R, S}
			// and {S, T} give {S}. Each set comes fresh from headRelations, so retainAll never
			// changes a tgd.
			if (intersection == null)
				intersection = headRelations;
			else
				intersection.retainAll(headRelations);
		}
		return intersection == null ? new LinkedHashSet<String>() : intersection;
	}

	private static LinkedHashSet<String> headRelations(STTgd sttgd) {
		return sttgd.getHead().stream().map(RelationalAtom::getName).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * @return true if the head-relation intersection of another set holds a head relation of
	 *         this set
	 */
	public static boolean existsDisjunktiveSetWithRelationInIntersection(LinkedHashSet<STTgd> disjunctiveSet,
			HashMap<String, LinkedHashSet<STTgd>> disjunctiveSets) {
		Set<String> headRelations = disjunctiveSet.stream().flatMap(sttgd -> headRelations(sttgd).stream()).collect(Collectors.toSet());
		// Other sets are excluded by identity, so a distinct set holding the same tgds still
		// counts as another set.
		return disjunctiveSets.values().stream().anyMatch(otherSet -> otherSet != disjunctiveSet
				&& headRelationsIntersection(otherSet).stream().anyMatch(headRelations::contains));
	}

	/**
	 * @return a deep copy of the schema
	 */
	public static HashMap<String, LinkedHashMap<String, String>> copySchema(HashMap<String, LinkedHashMap<String, String>> schema) {
		HashMap<String, LinkedHashMap<String, String>> copy = new HashMap<String, LinkedHashMap<String, String>>();
		// Each attribute map is copied, and its keys and values are Strings, so the copy shares
		// nothing mutable with the original.
		schema.forEach((relation, attributes) -> copy.put(relation, new LinkedHashMap<String, String>(attributes)));
		return copy;
	}

	/**
	 * @return a new map with new sets holding the same tgds
	 */
	public static HashMap<String, LinkedHashSet<STTgd>> copyDisjunktiveSets(HashMap<String, LinkedHashSet<STTgd>> disjunctiveSets) {
		HashMap<String, LinkedHashSet<STTgd>> copy = new HashMap<String, LinkedHashSet<STTgd>>();
		disjunctiveSets.forEach((relation, sttgds) -> copy.put(relation, new LinkedHashSet<STTgd>(sttgds)));
		return copy;
	}

	/**
	 * @return the name followed by one character, the first that gives a name not in the schema
	 */
	public static String generateNewName(String name, HashMap<String, LinkedHashMap<String, String>> schema) {
		// Tries suffixes from '1' upward by char value: if R1 is in the schema, the name R gives
		// R2.
		char suffix = '1';
		while (schema.containsKey(name + suffix))
			suffix++;
		return name + suffix;
	}

	/**
	 * @return a copy of the atom with each term mapped by a mapping whose source equals it
	 */
	public static RelationalAtom applyTermMappings(RelationalAtom atom, Set<TermMapping> mappings) {
		Fenbedor fenbedor = new Fenbedor();
		fenbedor.getTermMappings().addAll(mappings);
		return fenbedor.applyMappingsTo(atom);
	}

	/**
	 * A copy of the instance with its atoms mapped; it keeps its atoms even where its schema
	 * lacks them.
	 * @return the mapped instance
	 */
	public static Instance applyTermMappings(Instance instance, Set<TermMapping> mappings) {
		// Schema, origin tag, schema tags and head atoms are passed to the new instance as they
		// are; only its atoms are new.
		Instance mappedInstance = new Instance(null, instance.getSchema(), instance.getOriginTag(),
				instance.getSchemaTags(), instance.getHeadAtoms());
		instance.getRelationalAtoms().forEach(atom -> mappedInstance.getRelationalAtoms().add(applyTermMappings(atom, mappings)));
		return mappedInstance;
	}

	/**
	 * Adds, for each position where from holds a null that differs from to's term there, the
	 * mapping from that null to that term.
	 */
	public static void addTermMapping(Set<TermMapping> mappings, RelationalAtom from, RelationalAtom to) {
		for (int i = 0; i < from.getTerms().size(); i++) {
			Term term = from.getTerms().get(i);
			// Requires to to have at least as many terms as from. Constants and equal terms add
			// nothing: from R(N1, a) and to R(b, a) add only the mapping N1 to b.
			if (term.isNull() && !term.equals(to.getTerms().get(i)))
				mappings.add(new TermMapping(term, to.getTerms().get(i)));
		}
	}

	/**
	 * @return true if the atom holds a null that the mappings already map
	 */
	public static boolean hasConflictingNulls(RelationalAtom atom, Set<TermMapping> mappings) {
		return atom.getTerms().stream().anyMatch(term -> term.isNull() && mappingFor(term, mappings) != null);
	}

	private static TermMapping mappingFor(Term term, Set<TermMapping> mappings) {
		return mappings.stream().filter(mapping -> mapping.getSource().equals(term)).findFirst().orElse(null);
	}

	/**
	 * Whether the two atoms are the same fact up to renaming nulls, consistently with the
	 * mappings so far: the same name and arity, and at each position equal terms, or two nulls
	 * where the mappings map a's null to nothing or to b's null.
	 */
	public static boolean fenbedorIsExpandable(Set<TermMapping> mappings, RelationalAtom a, RelationalAtom b) {
		if (!a.getName().equals(b.getName()) || a.getTerms().size() != b.getTerms().size())
			return false;
		for (int i = 0; i < a.getTerms().size(); i++) {
			Term termA = a.getTerms().get(i);
			Term termB = b.getTerms().get(i);
			if (termA.equals(termB))
				continue;
			TermMapping held = mappingFor(termA, mappings);
			// A difference is allowed only between two nulls, where a's null is unmapped or
			// already mapped to b's null. With a = R(N1, c) and b = R(N2, c), no mapping or N1 to
			// N2 gives true, while N1 to N3 gives false. This only checks and adds no mapping.
			if (!termA.isNull() || !termB.isNull() || held != null && !held.getTarget().equals(termB))
				return false;
		}
		return true;
	}
}
