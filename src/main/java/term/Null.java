/*
 * A labelled null identified by attribute name and index; equality and hash use both, so #b1 and
 * #b7 are distinct nulls.
 */
package term;

import java.util.Objects;

/**
 * A labelled null, named after the attribute it fills, e.g. the third null of attribute c is
 * {@code Null("c", 3)} and prints as {@code #c3}.
 */
public class Null extends Term {
	/** Name of the null: the attribute it fills */
	private final String name;
	/** Index of the null among those of its name */
	private final int index;

	/**
	 * Constructor
	 * @param name the attribute the null fills
	 * @param index its index
	 */
	public Null(String name, int index) {
		this.name = name;
		this.index = index;
	}

	/**
	 * @return the name of the null
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the index of the null
	 */
	public int getIndex() {
		return index;
	}

	@Override
	public boolean isNull() {
		return true;
	}

	@Override
	public String toString() {
		// Name and index are joined with no separator, so Null("b", 11) and Null("b1", 1) both
		// print #b11 while remaining unequal.
		return "#" + name + index;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, index);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Null))
			return false;
		Null other = (Null) obj;
		return index == other.index && name.equals(other.name);
	}
}
