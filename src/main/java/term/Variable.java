/*
 * A variable identified by quantifier, name and index, with value equality over all three.
 */
package term;

import java.util.Objects;

/**
 * A universally or existentially quantified variable, named after an attribute with an index,
 * e.g. a1. A universal variable prints as {@code ?a1}, an existential one as {@code ?!a1}.
 */
public class Variable extends Term {
	/** Quantifier of the variable */
	private final VariableType type;
	/** Name of the variable */
	private final String indexName;
	/** Index of the variable */
	private final int index;

	/**
	 * Constructor
	 * @param type the quantifier
	 * @param indexName the name
	 * @param index the index
	 */
	public Variable(VariableType type, String indexName, int index) {
		this.type = type;
		this.indexName = indexName;
		this.index = index;
	}

	/**
	 * @return the quantifier of the variable
	 */
	public VariableType getVariableType() {
		return type;
	}

	/**
	 * @return the name of the variable
	 */
	public String getIndexName() {
		return indexName;
	}

	/**
	 * @return the index of the variable
	 */
	public int getIndex() {
		return index;
	}

	@Override
	public boolean isVariable() {
		return true;
	}

	@Override
	public String toString() {
		return (type == VariableType.EXISTS ? "?!" : "?") + indexName + index;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares.
		return Objects.hash(type, indexName, index);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Variable))
			return false;
		Variable other = (Variable) obj;
		// The quantifier takes part in equality, so ?a1 and ?!a1 are different variables and never
		// match each other in a mapping lookup.
		return type == other.type && index == other.index && indexName.equals(other.indexName);
	}
}
