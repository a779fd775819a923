/*
 * Tests data integration, recovery of a source instance through an inverted schema mapping, and
 * the safe instance of several candidates. The cases are built mostly over a relation R and a
 * relation S.
 */
package dalvezo;

import static atom.Fixtures.atom;
import static atom.Fixtures.constant;
import static atom.Fixtures.exists;
import static atom.Fixtures.forAll;
import static atom.Fixtures.schema;
import static atom.Fixtures.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import atom.EqualityAtom;
import atom.RelationalAtom;

import chase.Chase;

import constraints.Constraint;
import constraints.Egd;
import constraints.STTgd;

import instance.Instance;
import instance.OriginTag;
import instance.SchemaTag;

import io.SingleInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import term.Null;
import term.Term;

class DalvezoTechniquesTest {

	private static final Term A = forAll("a", 1);
	private static final Term B = forAll("b", 1);

	/**
	 * Tags R as source and S as target for every input.
	 */
	private static HashMap<String, SchemaTag> sourceR() {
		HashMap<String, SchemaTag> tags = new HashMap<>();
		tags.put("R", SchemaTag.SOURCE);
		tags.put("S", SchemaTag.TARGET);
		return tags;
	}

	private static SingleInput input(OriginTag originTag, LinkedHashSet<Constraint> constraints, Term value) {
		// Each input holds one R atom with the given term, over a schema that already names S.
		Instance instance = new Instance(set(atom("R", value)), schema("R:a", "S:a,b"), originTag, sourceR());
		return new SingleInput(instance, constraints);
	}

	@Test
	void dataIntegrationUnitesChasedInputsWithDisjointNulls() {
		// The st-tgd copies each R value into S with an existential second term.
		STTgd sttgd = new STTgd(set(atom("R", A)), set(atom("S", A, exists("b", 1))));
		Egd egd = new Egd(set(atom("R", A), atom("R", B)), set(new EqualityAtom(A, B)));
		ArrayList<SingleInput> inputs = new ArrayList<>(List.of(input(OriginTag.INSTANCE, set(sttgd), constant(1)),
				input(OriginTag.INSTANCE, set(sttgd), constant(2)), input(OriginTag.QUERY, set(sttgd), forAll("q", 1)),
				input(OriginTag.INSTANCE, set(sttgd, egd), constant(3))));

		// The result's schema holds only S, and the result holds two S atoms. Each atom's second
		// term must be a null and the two nulls must differ, so nulls from separate inputs are
		// kept apart.
		Instance result = DalvezoTechniques.dataIntegration(inputs);

		assertEquals(schema("S:a,b"), result.getSchema());
		assertEquals(2, result.getRelationalAtoms().size());
		List<Term> nulls = new ArrayList<>();
		for (RelationalAtom atom : result.getRelationalAtoms()) {
			assertEquals("S", atom.getName());
			assertTrue(atom.getTerms().get(1).isNull());
			nulls.add(atom.getTerms().get(1));
		}
		assertNotEquals(nulls.get(0), nulls.get(1));
	}

	@Test
	void recoveryOfTheSourceInstance() {
		SchemaMapping mapping = new SchemaMapping(schema("R:a,b"), schema("S:a"),
				set(new STTgd(set(atom("R", A, B)), set(atom("S", A)))));
		HashMap<String, LinkedHashSet<String>> keys = new HashMap<>();
		keys.put("R", set("a"));

		// extend adds to the inverse's target schema, which is the mapping's source schema
		HashMap<String, LinkedHashMap<String, String>> sourceSchema = DalvezoUtil.copySchema(mapping.getSourceSchema());
		// Inversion, reduction of the disjunctive sets and extension run in this order before the
		// inverse is used.
		InverseSchemaMapping inverse = DalvezoTechniques.invert(mapping);
		DalvezoTechniques.optimizeDisjunctiveSets(inverse.getDisjunctiveSets());
		DalvezoTechniques.extend(inverse);
		Instance target = new Instance(set(atom("S", constant(1)), atom("S", constant(2))), schema("S:a"),
				OriginTag.INSTANCE);
		// The target instance's schema is given the inverse's target relations before the
		// disjunctive chase runs over it.
		target.getSchema().putAll(inverse.getTargetSchema());
		LinkedHashSet<Instance> candidates = DalvezoTechniques.runAdaptedDisjunvtiveChase(target, inverse);
		Instance safe = DalvezoTechniques.safeInstance(candidates);
		// The same schema entries are added to the safe instance before the follow-up constraints
		// chase it.
		safe.getSchema().putAll(inverse.getTargetSchema());
		// Follow-up tgds and BEgds are built from the copied source schema and the key a of R.
		LinkedHashSet<Constraint> followUps = DalvezoTechniques.followUpTgds(sourceSchema, inverse.getTargetSchema(), keys);
		followUps.addAll(DalvezoTechniques.followUpBEgds(sourceSchema, inverse.getTargetSchema(), keys));
		Instance recovered = Chase.chase(safe, followUps);

		LinkedHashSet<RelationalAtom> atoms = recovered.getRelationalAtomsBySchema("R");
		assertEquals(2, atoms.size());
		List<Term> nulls = new ArrayList<>();
		int key = 1;
		// The loop expects the R atoms in key order, 1 then 2, each with a null in attribute b.
		for (RelationalAtom atom : atoms) {
			assertEquals(constant(key++), atom.getTerms().get(0));
			assertTrue(atom.getTerms().get(1).isNull());
			nulls.add(atom.getTerms().get(1));
		}
		assertNotEquals(nulls.get(0), nulls.get(1));
	}

	@Test
	void safeInstanceKeepsTheFactsAllCandidatesShare() {
		Instance first = new Instance(set(atom("R", constant(1), new Null("b", 1)), atom("T", constant(5))),
				schema("R:a,b", "T:a", "U:a"), OriginTag.INSTANCE);
		Instance second = new Instance(set(atom("R", constant(1), new Null("b", 1)), atom("U", constant(6))),
				schema("R:a,b", "T:a", "U:a"), OriginTag.INSTANCE);

		// R(1, #b1) is in both candidates, while T(5) and U(6) are each in only one, so only the R
		// fact is kept; its second term is checked only to be a null.
		Instance safe = DalvezoTechniques.safeInstance(set(first, second));

		assertEquals(1, safe.getRelationalAtoms().size());
		RelationalAtom shared = safe.getRelationalAtoms().iterator().next();
		assertEquals("R", shared.getName());
		assertEquals(constant(1), shared.getTerms().get(0));
		assertTrue(shared.getTerms().get(1).isNull());
	}
}
