/*
 * Static builders that keep test setup short: terms from plain values, atoms in positive, negated
 * and origin form, insertion-ordered sets, and schemas parsed from short text.
 */
package atom;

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
 * Builders of terms, atoms and schemas for the tests.
 */
public final class Fixtures {

	private Fixtures() {
	}

	public static Constant constant(Object value) {
		// String.valueOf makes constant(1) equal to constant("1").
		return new Constant(String.valueOf(value));
	}

	public static Variable forAll(String name, int index) {
		return new Variable(VariableType.FOR_ALL, name, index);
	}

	public static Variable exists(String name, int index) {
		return new Variable(VariableType.EXISTS, name, index);
	}

	public static RelationalAtom atom(String name, Term... terms) {
		// The terms are copied into a fresh ArrayList, so the atom's list can be changed without
		// touching the varargs array.
		return new RelationalAtom(name, new ArrayList<>(Arrays.asList(terms)));
	}

	public static RelationalAtom negated(String name, Term... terms) {
		// Negated atoms get no origin flag and no provenance.
		return new RelationalAtom(name, new ArrayList<>(Arrays.asList(terms)), true, false, null);
	}

	public static RelationalAtom origin(String name, Term... terms) {
		return new RelationalAtom(name, new ArrayList<>(Arrays.asList(terms)), false, true, null);
	}

	@SafeVarargs
	public static <T> LinkedHashSet<T> set(T... elements) {
		return new LinkedHashSet<>(Arrays.asList(elements));
	}

	/**
	 * A schema from relation descriptions such as "R:a,b"; every attribute has the type int.
	 */
	public static HashMap<String, LinkedHashMap<String, String>> schema(String... relations) {
		HashMap<String, LinkedHashMap<String, String>> schema = new HashMap<>();
		for (String relation : relations) {
			// Splits on the colon; a description without one has no parts[1] and throws.
			String[] parts = relation.split(":");
			LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
			// Attribute order follows the description because the map is a LinkedHashMap, so
			// "R:a,b" yields R -> {a=int, b=int}.
			for (String attribute : parts[1].split(","))
				attributes.put(attribute, "int");
			schema.put(parts[0], attributes);
		}
		return schema;
	}
}
