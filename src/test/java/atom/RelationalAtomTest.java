/*
 * Tests instance-level homomorphism checks, single term mappings, and atom-level matching and
 * equality. Every case is built from Fixtures over the two-attribute relation R.
 */
package atom;

import static atom.Fixtures.atom;
import static atom.Fixtures.constant;
import static atom.Fixtures.forAll;
import static atom.Fixtures.origin;
import static atom.Fixtures.schema;
import static atom.Fixtures.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenbedor.TermMapping;

import instance.Instance;
import instance.OriginTag;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.junit.jupiter.api.Test;

import term.Null;

class RelationalAtomTest {

	/**
	 * Every instance here uses the schema R:a,b and the INSTANCE origin tag.
	 */
	private static Instance instance(RelationalAtom... atoms) {
		return new Instance(set(atoms), schema("R:a,b"), OriginTag.INSTANCE);
	}

	@Test
	void homomorphicContainmentAndEquivalence() {
		Instance withNull = instance(atom("R", constant(1), new Null("b", 1)));
		Instance withConstant = instance(atom("R", constant(1), constant(2)));
		// The null #b1 can map onto 2, but the constant 2 cannot map onto a null, so containment
		// holds one way only.
		assertTrue(withNull.isHomomorphicallyContainedIn(withConstant));
		assertFalse(withConstant.isHomomorphicallyContainedIn(withNull));

		Instance renamed = instance(atom("R", constant(1), new Null("b", 7)));
		// Nulls with different indexes map onto each other both ways, so the two instances are
		// equivalent though not equal.
		assertTrue(withNull.isHomomorphicallyEquivalent(renamed));

		Instance merged = Instance.merge(withConstant, withNull);
		// The merge keeps both atoms, since they differ in their second term.
		assertEquals("R(1, #b1)\nR(1, 2)\n", merged.toString());
	}

	@Test
	void termMappingMapsNullsAndVariablesButNoConstant() {
		Null b1 = new Null("b", 1);
		TermMapping toConstant = new TermMapping(b1, constant(2));
		assertEquals(constant(2), toConstant.apply(b1));
		// A mapping whose source is a constant leaves that constant unchanged.
		assertEquals(constant(1), new TermMapping(constant(1), constant(3)).apply(constant(1)));
		assertEquals(atom("S", constant(5)), new TermMapping(forAll("x", 1), constant(5)).apply(atom("S", forAll("x", 1))));

		Instance instance = instance(atom("R", constant(1), b1), atom("R", constant(1), constant(2)));
		// Mapping #b1 to 2 turns the first atom into R(1, 2), which equals the second atom, so the
		// mapped set holds one atom.
		LinkedHashSet<RelationalAtom> mapped = toConstant.apply(instance).getRelationalAtoms();
		assertEquals(set(atom("R", constant(1), constant(2))), mapped);
	}

	@Test
	void fenbedorAndEqualityRules() {
		Null b1 = new Null("b", 1);
		assertFalse(atom("R", constant(1), b1).hasFenbedorTo(atom("R", constant(3), constant(2))));
		// The same null cannot map onto both 1 and 2.
		assertFalse(atom("R", b1, b1).hasFenbedorTo(atom("R", constant(1), constant(2))));
		assertTrue(atom("R", b1, b1).hasFenbedorTo(atom("R", constant(1), constant(1))));
		assertFalse(atom("R", b1).hasFenbedorTo(atom("S", b1)));

		RelationalAtom plain = atom("R", constant(1));
		// The origin flag counts for equality and hashing, while provenance does not.
		assertNotEquals(plain, origin("R", constant(1)));
		RelationalAtom withProvenance = plain.copy();
		withProvenance.setProvInfo(new ProvenanceInformation("r1", new LinkedHashSet<>(), new LinkedHashSet<>(),
				new ArrayList<>()));
		assertEquals(plain, withProvenance);
		assertEquals(plain.hashCode(), withProvenance.hashCode());
	}
}
