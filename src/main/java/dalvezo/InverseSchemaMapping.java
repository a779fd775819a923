/*
 * Holds an inverted schema mapping: a source schema, a target schema, and disjunctive sets of
 * STTgds keyed by relation name. The constructor stores the given maps without copying, so the
 * holder and the caller share them.
 */
package dalvezo;

import constraints.STTgd;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * The inverse of a {@link SchemaMapping}: for each relation of the mapping's target, the
 * disjunctive set of inverted tgds whose body reads it. The getters return the live objects.
 */
public class InverseSchemaMapping {
	private final HashMap<String, LinkedHashMap<String, String>> sourceSchema;
	private final HashMap<String, LinkedHashMap<String, String>> targetSchema;
	/**
	 * Each key is a relation name, and each value is the set of inverted tgds grouped for that
	 * relation.
	 */
	private final HashMap<String, LinkedHashSet<STTgd>> disjunctiveSets;

	/**
	 * Constructor
	 * @param sourceSchema the source schema of the inverse
	 * @param targetSchema the target schema of the inverse
	 * @param disjunctiveSets the disjunctive sets by relation name
	 */
	public InverseSchemaMapping(HashMap<String, LinkedHashMap<String, String>> sourceSchema,
			HashMap<String, LinkedHashMap<String, String>> targetSchema,
			HashMap<String, LinkedHashSet<STTgd>> disjunctiveSets) {
		this.sourceSchema = sourceSchema;
		this.targetSchema = targetSchema;
		this.disjunctiveSets = disjunctiveSets;
	}

	public HashMap<String, LinkedHashMap<String, String>> getSourceSchema() {
		return sourceSchema;
	}

	public HashMap<String, LinkedHashMap<String, String>> getTargetSchema() {
		return targetSchema;
	}

	public HashMap<String, LinkedHashSet<STTgd>> getDisjunctiveSets() {
		return disjunctiveSets;
	}
}
