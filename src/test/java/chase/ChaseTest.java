/*
 * Runs the chase end to end on small instances and checks the printed results. It covers tgd
 * triggers and fresh nulls, egd merging and failure, query chasing with variables, and the order
 * of source and target passes. It also covers provenance of derived atoms, BEgd resolution,
 * Fenbedor rules and the term ordering of ChaseUtil. Expected strings list one atom per line.
 */
package chase;

import static atom.Fixtures.atom;
import static atom.Fixtures.constant;
import static atom.Fixtures.exists;
import static atom.Fixtures.forAll;
import static atom.Fixtures.negated;
import static atom.Fixtures.origin;
import static atom.Fixtures.schema;
import static atom.Fixtures.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import atom.EqualityAtom;
import atom.ProvenanceInformation;
import atom.RelationalAtom;

import constraints.Constraint;
import constraints.Egd;
import constraints.ScopeType;
import constraints.Tgd;

import dalvezo.BEgd;

import fenbedor.Fenbedor;
import fenbedor.TermMapping;

import instance.Instance;
import instance.OriginTag;
import instance.SchemaTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import term.Null;
import term.Term;

class ChaseTest {

	private static final Term X = forAll("x", 1);
	private static final Term Y = forAll("y", 1);
	private static final Term Z = forAll("z", 1);

	/**
	 * Marks the first relation as source and each further one as target; relations left out get no
	 * tag.
	 */
	private static HashMap<String, SchemaTag> tags(String source, String... targets) {
		HashMap<String, SchemaTag> tags = new HashMap<>();
		tags.put(source, SchemaTag.SOURCE);
		for (String target : targets)
			tags.put(target, SchemaTag.TARGET);
		return tags;
	}

	private static Egd egd(LinkedHashSet<RelationalAtom> body, Term left, Term right) {
		return new Egd(body, set(new EqualityAtom(left, right)));
	}

	@Test
	void tgdsAddNullsOnlyForActiveTriggersAndDropSourceRelations() {
		HashMap<String, SchemaTag> tags = tags("R", "S", "U");
		// T is added as a source relation, so like R it is gone from the result.
		tags.put("T", SchemaTag.SOURCE);
		Instance instance = new Instance(set(atom("R", constant(1)), atom("R", constant(2)),
				atom("S", constant(2), constant(5)), atom("T", constant(2))),
				schema("R:a", "S:a,c", "T:a", "U:a,c"), OriginTag.INSTANCE, tags);
		Tgd withNull = new Tgd(set(atom("R", X)), set(atom("S", X, exists("y", 1))));
		Tgd negatedWithComparison = new Tgd(set(atom("R", X), negated("T", X)), set(atom("U", X, exists("y", 1))),
				set(new EqualityAtom(exists("y", 1), constant("c"))));

		// R(1) has no S atom, so withNull adds S(1, #c1), its null named after S's attribute c;
		// R(2) already has S(2, 5), so that trigger is not active. The negated tgd fires only for
		// R(1), since T(2) blocks R(2), and the comparison turns its null into the constant c.
		Instance result = Chase.chase(instance, set(withNull, negatedWithComparison));

		assertEquals("S(1, #c1)\nS(2, 5)\nU(1, c)\n", result.toString());
		// Source relations leave the schema as well as the atoms.
		assertFalse(result.getSchema().containsKey("R"));
	}

	@Test
	void egdReplacesNullEverywhereAndFailsOnTwoConstants() {
		Egd egd = egd(set(atom("S", X, Y), atom("P", X, Z)), Y, Z);
		Instance instance = new Instance(set(atom("S", constant(1), new Null("b", 1)), atom("P", constant(1), constant(7)),
				atom("Q", new Null("b", 1))), schema("S:a,b", "P:a,b", "Q:b"), OriginTag.INSTANCE);

		// The egd equates #b1 with 7, and the null is replaced in every atom, Q included.
		assertEquals("P(1, 7)\nQ(7)\nS(1, 7)\n", Chase.chase(instance, set(egd)).toString());

		Instance conflicting = new Instance(set(atom("S", constant(1), constant(5)), atom("P", constant(1), constant(7))),
				schema("S:a,b", "P:a,b"), OriginTag.QUERY);
		// S and P give 5 and 7 for the same key; two different constants cannot be merged, so the
		// result is empty.
		Instance failed = Chase.chase(conflicting, set(egd));
		assertTrue(failed.getRelationalAtoms().isEmpty());
		// The failed result still carries the input's origin tag.
		assertEquals(OriginTag.QUERY, failed.getOriginTag());
	}

	@Test
	void queryGetsExistentialVariablesAndMergedHeadAtoms() {
		Term a = forAll("a", 1);
		Term b = forAll("b", 1);
		Term laterB = exists("b", 2);
		Instance query = new Instance(set(atom("R", a, b), atom("R", a, laterB)), schema("R:a,b", "S:a,c"),
				OriginTag.QUERY, null, set(atom("H", laterB)));
		LinkedHashSet<Constraint> constraints = set(egd(set(atom("R", X, Y), atom("R", X, Z)), Y, Z),
				new Tgd(set(atom("R", X, Y)), set(atom("S", X, exists("y", 1)))));

		// The egd equates ?b1 with ?!b2, and the existential variable maps onto the universal one.
		// The duplicate R atom therefore disappears, and the head atom H(?!b2) becomes H(?b1).
		// Because a query is being chased, the tgd then adds the existential variable ?!c1 where
		// an instance would get a null.
		Instance result = Chase.chase(query, constraints);

		assertEquals("R(?a1, ?b1)\nS(?a1, ?!c1)\n", result.toString());
		assertEquals(set(atom("H", b)), result.getHeadAtoms());
	}

	@Test
	void sourceConstraintsAreChasedBeforeTargetConstraints() {
		Instance instance = new Instance(set(atom("R", constant(1))), schema("R:a", "S:a", "T:a", "W:a"),
				OriginTag.INSTANCE, tags("R", "S", "T", "W"));
		Tgd source = new Tgd(set(atom("R", X)), set(atom("S", X)));
		source.setScopeType(ScopeType.SOURCE);
		Tgd target = new Tgd(set(atom("S", X)), set(atom("T", X)));
		target.setScopeType(ScopeType.TARGET);
		// The target pass starts from the source pass's result, from which R is gone.
		Tgd readsSource = new Tgd(set(atom("R", X)), set(atom("W", X)));
		readsSource.setScopeType(ScopeType.TARGET);

		// The source pass turns R(1) into S(1) and drops R; the target pass turns S(1) into T(1),
		// while readsSource finds no R, so no W appears. The source tgd runs first although it
		// comes last in the set.
		assertEquals("S(1)\nT(1)\n", Chase.chase(instance, set(target, readsSource, source)).toString());
	}

	private static RelationalAtom withId(String id, String name, Term... terms) {
		RelationalAtom atom = atom(name, terms);
		// Gives the atom a provenance id with empty where sets and an empty why list.
		atom.setProvInfo(new ProvenanceInformation(id, new LinkedHashSet<>(), new LinkedHashSet<>(), new ArrayList<>()));
		return atom;
	}

	@Test
	void derivedAtomsCarryWhereAndWhyProvenance() {
		Instance instance = new Instance(set(withId("r1", "R", constant(1), constant(2)), withId("s1", "S", constant(2))),
				schema("R:a,b", "S:b", "T:a"), OriginTag.INSTANCE);
		Chase chase = new Chase(instance, set(new Tgd(set(atom("R", X, Y), atom("S", Y)), set(atom("T", X)))));
		// Set before chase() is called, so that derived atoms carry provenance.
		chase.calculateProvenance = true;

		RelationalAtom derived = chase.chase().getRelationalAtomsBySchema("T").iterator().next();

		ProvenanceInformation provenance = derived.getProvInfo();
		// The derived T atom gets the id T_1. Its where sets name only the R tuple and relation
		// that supply x, while the why list holds one witness with both joined body atoms, r1 and
		// s1.
		assertEquals("T_1", provenance.getId());
		assertEquals(set("r1"), provenance.getWhereTupleProvenance());
		assertEquals(set("R"), provenance.getWhereRelationsProvenance());
		assertEquals(List.of(List.of("r1", "s1")), provenance.getWhyProvenance());
	}

	@Test
	void bEgdLetsConstantsAndOriginAtomsWin() {
		Instance instance = new Instance(set(atom("R", constant(1), new Null("v", 1)), origin("R", constant(1), constant(5)),
				atom("R", constant(2), constant(7)), origin("R", constant(2), constant(8))), schema("R:k,v"),
				OriginTag.INSTANCE);
		BEgd bEgd = new BEgd(set(atom("R", X, Y), atom("R", X, Z)), set(new EqualityAtom(Y, Z)));

		Instance result = Chase.chase(instance, set(bEgd));

		// Key 1 pairs a null with the origin constant 5, and key 2 pairs 7 with the origin
		// constant 8; in both cases the origin atom remains and the other is removed.
		assertEquals(set(origin("R", constant(1), constant(5)), origin("R", constant(2), constant(8))),
				result.getRelationalAtoms());

		// Two differing non-origin constants give a fresh null, one per key.
		Instance twoKeys = new Instance(set(atom("R", constant(1), constant(5)), atom("R", constant(1), constant(6)),
				atom("R", constant(2), constant(7)), atom("R", constant(2), constant(8))), schema("R:k,v"),
				OriginTag.INSTANCE);
		// Neither 5 nor 6 comes from an origin atom, so a fresh null named after attribute v
		// replaces them; key 2 gets the next index.
		assertEquals("R(1, #v1)\nR(2, #v2)\n", Chase.chase(twoKeys, set(bEgd)).toString());

		// The replaced term's value also stands earlier in the tuple: only its own position changes.
		Term u = forAll("u", 1);
		BEgd threeColumns = new BEgd(set(atom("R", X, u, Y), atom("R", X, forAll("u", 2), Z)), set(new EqualityAtom(Y, Z)));
		Instance repeated = new Instance(set(atom("R", constant(1), constant(2), constant(1)),
				origin("R", constant(1), constant(3), constant(4))), schema("R:k,u,v"), OriginTag.INSTANCE);
		// Here y = 1 and z = 4, so R(1, 2, 1) becomes R(1, 2, 4), while the key 1 in its first
		// position is untouched.
		assertEquals("R(1, 2, 4)\nR(1, 3, 4)\n", Chase.chase(repeated, set(threeColumns)).toString());
	}

	@Test
	void fenbedorRules() {
		// A trigger reaches an origin atom: matching compares name and terms only.
		Instance instance = new Instance(set(origin("R", constant(1))), schema("R:a"), OriginTag.INSTANCE);
		Tgd tgd = new Tgd(set(atom("R", X)), set(atom("S", X)));
		// The trigger comes from ChaseUtil's search and is then checked again by isTriggerFor
		// against the same instance.
		Fenbedor trigger = ChaseUtil.generateTriggers(instance, tgd).iterator().next();
		assertTrue(trigger.isTriggerFor(instance, tgd));

		// The first mapping of a term wins.
		Fenbedor fenbedor = new Fenbedor();
		// Appending through the live list skips addMapping's duplicate check, so both mappings of
		// X are held.
		fenbedor.getTermMappings().add(new TermMapping(X, constant(1)));
		fenbedor.getTermMappings().add(new TermMapping(X, constant(2)));
		assertEquals(atom("R", constant(1)), fenbedor.applyMappingsTo(atom("R", X)));

		// Composed with itself, a -> b, b -> c gives a -> c, b -> c.
		Null a = new Null("a", 1);
		Null b = new Null("a", 2);
		Null c = new Null("a", 3);
		Fenbedor chain = new Fenbedor();
		chain.addMapping(new TermMapping(a, b));
		chain.addMapping(new TermMapping(b, c));
		// a -> b picks up other's b -> c and becomes a -> c, and b -> c stays because nothing maps
		// c. The mappings of other are then skipped, since a and b are both mapped already.
		assertEquals(List.of(new TermMapping(a, c), new TermMapping(b, c)), chain.composeWith(chain).getTermMappings());
	}

	@Test
	void maxToMinOrder() {
		Null earlier = new Null("a", 1);
		Null later = new Null("a", 2);
		// Each call returns the mapping from the term that gives way to the term that stays. A
		// null gives way to a constant, a higher null index to a lower one, an existential
		// variable to a universal one, and a null to an existential variable.
		assertEquals(new TermMapping(earlier, constant(9)), ChaseUtil.buildMaxToMinMapping(constant(9), earlier));
		assertEquals(new TermMapping(later, earlier), ChaseUtil.buildMaxToMinMapping(earlier, later));
		assertEquals(new TermMapping(exists("a", 1), forAll("b", 1)),
				ChaseUtil.buildMaxToMinMapping(forAll("b", 1), exists("a", 1)));
		assertEquals(new TermMapping(earlier, exists("a", 1)), ChaseUtil.buildMaxToMinMapping(exists("a", 1), earlier));
	}
}
