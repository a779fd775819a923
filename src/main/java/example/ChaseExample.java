/*
 * Builds a two-relation instance, one tgd and one egd by hand, prints the instance and the
 * constraints, and then prints the result of Chase.chase on them.
 */
package example;

import atom.EqualityAtom;
import atom.RelationalAtom;

import chase.Chase;

import constraints.Constraint;
import constraints.Egd;
import constraints.Tgd;

import instance.Instance;
import instance.OriginTag;
import instance.SchemaTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import term.Constant;
import term.Term;
import term.Variable;
import term.VariableType;

/**
 * Chases a small instance: the source relation Emp(name, dept) and the target relation
 * Office(name, room), under the tgd "every employee has an office" and the egd "colleagues of a
 * department share their room".
 */
public class ChaseExample {

	public static void main(String[] args) {
		HashMap<String, LinkedHashMap<String, String>> schema = new HashMap<>();
		schema.put("Emp", attributes("name", "dept"));
		schema.put("Office", attributes("name", "room"));
		HashMap<String, SchemaTag> tags = new HashMap<>();
		tags.put("Emp", SchemaTag.SOURCE);
		tags.put("Office", SchemaTag.TARGET);

		LinkedHashSet<RelationalAtom> atoms = new LinkedHashSet<>();
		atoms.add(atom("Emp", new Constant("alice"), new Constant("sales")));
		atoms.add(atom("Emp", new Constant("bob"), new Constant("sales")));
		atoms.add(atom("Emp", new Constant("carol"), new Constant("hr")));
		// Only alice has an office, so the tgd is already met for her but not for bob or carol.
		atoms.add(atom("Office", new Constant("alice"), new Constant("101")));
		Instance instance = new Instance(atoms, schema, OriginTag.INSTANCE, tags);

		// Variables are built from type, name and index; n1 and d appear in both the tgd and the
		// egd.
		Variable n1 = new Variable(VariableType.FOR_ALL, "n", 1);
		Variable n2 = new Variable(VariableType.FOR_ALL, "n", 2);
		Variable d = new Variable(VariableType.FOR_ALL, "d", 1);
		Variable r1 = new Variable(VariableType.FOR_ALL, "r", 1);
		Variable r2 = new Variable(VariableType.FOR_ALL, "r", 2);
		// Emp(n1, d) -> Office(n1, r), r existential
		Tgd tgd = new Tgd(set(atom("Emp", n1, d)), set(atom("Office", n1, new Variable(VariableType.EXISTS, "r", 1))));
		// Emp(n1, d), Emp(n2, d), Office(n1, r1), Office(n2, r2) -> r1 = r2
		LinkedHashSet<EqualityAtom> equality = new LinkedHashSet<>();
		equality.add(new EqualityAtom(r1, r2));
		// Sharing d across both Emp atoms requires the two employees to be in one department. n1
		// and n2 may bind to the same employee, in which case the equality joins a room with
		// itself.
		Egd egd = new Egd(set(atom("Emp", n1, d), atom("Emp", n2, d), atom("Office", n1, r1), atom("Office", n2, r2)),
				equality);
		LinkedHashSet<Constraint> constraints = new LinkedHashSet<>(Arrays.asList(tgd, egd));

		System.out.println("Instance:\n" + instance);
		System.out.println("Constraints:\n" + tgd + "\n" + egd + "\n");
		System.out.println("Chased instance:\n" + Chase.chase(instance, constraints));
	}

	/**
	 * Every attribute gets the type "string", in the given order.
	 */
	private static LinkedHashMap<String, String> attributes(String... names) {
		LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
		for (String name : names)
			attributes.put(name, "string");
		return attributes;
	}

	private static RelationalAtom atom(String name, Term... terms) {
		// Wraps the terms in a new ArrayList, because the atom keeps the list by reference and
		// Arrays.asList gives a fixed-size view.
		return new RelationalAtom(name, new ArrayList<>(Arrays.asList(terms)));
	}

	private static LinkedHashSet<RelationalAtom> set(RelationalAtom... atoms) {
		return new LinkedHashSet<>(Arrays.asList(atoms));
	}
}
