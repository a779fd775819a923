/*
 * Groups a source schema, a target schema and their constraints into one value, stored by
 * reference and returned live by the getters.
 */
package dalvezo;

import constraints.Constraint;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * A schema mapping: a source schema, a target schema and the s-t tgds between them. A schema
 * maps each relation name to its attributes with their types.
 */
public class SchemaMapping {
	/**
	 * Maps each relation name to its attributes in declared order, with each attribute mapped to
	 * its type name.
	 */
	private final HashMap<String, LinkedHashMap<String, String>> sourceSchema;
	private final HashMap<String, LinkedHashMap<String, String>> targetSchema;
	/**
	 * Typed as general constraints, so the set can hold constraints of any subclass.
	 */
	private final LinkedHashSet<Constraint> integrityConstraints;

	/**
	 * Constructor
	 * @param sourceSchema the source schema
	 * @param targetSchema the target schema
	 * @param integrityConstraints the s-t tgds
	 */
	public SchemaMapping(HashMap<String, LinkedHashMap<String, String>> sourceSchema,
			HashMap<String, LinkedHashMap<String, String>> targetSchema, LinkedHashSet<Constraint> integrityConstraints) {
		this.sourceSchema = sourceSchema;
		this.targetSchema = targetSchema;
		this.integrityConstraints = integrityConstraints;
	}

	public HashMap<String, LinkedHashMap<String, String>> getSourceSchema() {
		return sourceSchema;
	}

	public HashMap<String, LinkedHashMap<String, String>> getTargetSchema() {
		return targetSchema;
	}

	public LinkedHashSet<Constraint> getIntegrityConstraints() {
		return integrityConstraints;
	}
}
