/*
 * Exercises Instance's rule checks on an instance where R is tagged as source and S as target, and
 * where S.b is switched to text. The tests assert which STTgds, Tgds and Egds checkConstraints
 * accepts and where checkNegations allows negated atoms. They also check that a query instance
 * builds a queryHead atom from its variables, and that queryCheck fails when an attribute shared
 * by two atoms is bound to different variables.
 */
package instance;

import static atom.Fixtures.atom;
import static atom.Fixtures.constant;
import static atom.Fixtures.exists;
import static atom.Fixtures.forAll;
import static atom.Fixtures.negated;
import static atom.Fixtures.schema;
import static atom.Fixtures.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import atom.EqualityAtom;

import constraints.Egd;
import constraints.STTgd;
import constraints.Tgd;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import term.Term;

class InstanceChecksTest {

	private static final Term X = forAll("x", 1);
	private static final Term Y = forAll("y", 1);

	/**
	 * Each test builds a new instance, because S.b's type is changed in place through getSchema()
	 * and would otherwise leak into other tests.
	 */
	private static Instance instance() {
		HashMap<String, SchemaTag> tags = new HashMap<>();
		tags.put("R", SchemaTag.SOURCE);
		tags.put("S", SchemaTag.TARGET);
		Instance instance = new Instance(null, schema("R:a,b", "S:a,b"), OriginTag.INSTANCE, tags);
		instance.getSchema().get("S").put("b", "text");
		return instance;
	}

	@Test
	void checkConstraintsAgainstTagsAndTypes() {
		Instance instance = instance();
		// The source-to-target direction passes, while the reversed STTgd, with a target body and
		// a source head, is rejected.
		assertTrue(instance.checkConstraints(set(new STTgd(set(atom("R", X, Y)), set(atom("S", X, exists("y", 1)))))));
		assertFalse(instance.checkConstraints(set(new STTgd(set(atom("S", X, Y)), set(atom("R", X, Y))))));
		// R.b is an int and S.b a text
		assertFalse(instance.checkConstraints(set(new Tgd(set(atom("R", X, Y)), set(atom("S", X, Y))))));
		Term z = forAll("z", 1);
		// An Egd whose body uses only R passes, but one that joins R with S on x is rejected.
		assertTrue(instance.checkConstraints(set(new Egd(set(atom("R", X, Y), atom("R", X, z)), set(new EqualityAtom(Y, z))))));
		assertFalse(instance.checkConstraints(set(new Egd(set(atom("R", X, Y), atom("S", X, z)), set(new EqualityAtom(Y, z))))));
		// without schema tags an STTgd fails the check
		Instance untagged = new Instance(null, schema("R:a,b", "S:a,b"), OriginTag.INSTANCE);
		// The three-argument constructor leaves every relation without a source or target tag, so
		// no STTgd can satisfy the tag check.
		assertFalse(untagged.checkConstraints(set(new STTgd(set(atom("R", X, Y)), set(atom("S", X, Y))))));
	}

	@Test
	void checkNegations() {
		Instance instance = instance();
		// A negated S is accepted in a Tgd body next to a positive atom, but it is rejected in a
		// Tgd head and in an Egd body.
		assertTrue(instance.checkNegations(set(new Tgd(set(atom("R", X, Y), negated("S", X, Y)), set(atom("S", X, X))))));
		assertFalse(instance.checkNegations(set(new Tgd(set(atom("R", X, Y)), set(negated("S", X, Y))))));
		assertFalse(instance.checkNegations(set(new Egd(set(atom("R", X, Y), negated("S", X, Y)), set(new EqualityAtom(X, Y))))));
	}

	@Test
	void queryHeadAndQueryCheck() {
		Term z = forAll("z", 1);
		// Here y fills attribute b in both R and S, so the query is consistent.
		Instance query = new Instance(set(atom("R", X, Y), atom("S", Y, constant(3))), schema("R:a,b", "S:b,c"),
				OriginTag.QUERY);
		// The head keeps the variables x and y in order of appearance, and the constant 3 is left
		// out.
		assertEquals(set(atom("queryHead", X, Y)), query.getQuery().getHead());
		assertTrue(query.queryCheck());

		// attribute b is bound to y in R and to z in S
		Instance inconsistent = new Instance(set(atom("R", X, Y), atom("S", z, constant(3))), schema("R:a,b", "S:b,c"),
				OriginTag.QUERY);
		assertFalse(inconsistent.queryCheck());
	}
}
