/*
 * Bundles an atom's id with its where- and why-provenance. The constructor keeps the given
 * collections by reference, and the getters hand back those same live objects, so a change made
 * through either reaches every holder.
 */
package atom;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Provenance of an atom: its id, the ids of the atoms and the names of the relations its values
 * came from (where-provenance), and for each derivation the ids of the atoms it used
 * (why-provenance).
 */
public class ProvenanceInformation {
	private final String id;
	/**
	 * Insertion-ordered and free of duplicates, so each source atom id is listed once, in the
	 * order it was first added.
	 */
	private final LinkedHashSet<String> whereTupleProvenance;
	private final LinkedHashSet<String> whereRelationsProvenance;
	/**
	 * The outer list has one entry per derivation, and each inner list holds the ids that
	 * derivation used, so an atom derived two ways has two inner lists.
	 */
	private final ArrayList<ArrayList<String>> whyProvenance;

	/**
	 * Constructor
	 * @param id id of the atom, e.g. R_1
	 * @param whereTupleProvenance ids of the atoms its values came from
	 * @param whereRelationsProvenance relations its values came from
	 * @param whyProvenance for each derivation, the ids of the atoms it used
	 */
	public ProvenanceInformation(String id, LinkedHashSet<String> whereTupleProvenance,
			LinkedHashSet<String> whereRelationsProvenance, ArrayList<ArrayList<String>> whyProvenance) {
		this.id = id;
		this.whereTupleProvenance = whereTupleProvenance;
		this.whereRelationsProvenance = whereRelationsProvenance;
		this.whyProvenance = whyProvenance;
	}

	public String getId() {
		return id;
	}

	public LinkedHashSet<String> getWhereTupleProvenance() {
		return whereTupleProvenance;
	}

	public LinkedHashSet<String> getWhereRelationsProvenance() {
		return whereRelationsProvenance;
	}

	public ArrayList<ArrayList<String>> getWhyProvenance() {
		return whyProvenance;
	}
}
