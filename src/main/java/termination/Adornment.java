/*
 * Describes the mark on one term as bounded or free. A free mark also holds a constraint index, a
 * variable name and a set of marks it is built from, and these nest inside its printed form.
 * Equality and hashing both work on that printed form, so all bounded marks are equal, and free
 * marks match when their index, variable and nested prints match.
 */
package termination;

import java.util.HashSet;

public class Adornment {

	/**
	 * Defaults leave a new mark bounded, with index -1, a null variable and no nested set.
	 */
	private AdornmentType type = AdornmentType.BOUNDED;

	private int constraintindex = -1;

	private String variable = null;

	private HashSet<Adornment> skolemOf = null;

	public String getVariable() {
		return variable;
	}

	public void setVariable(String variable) {
		this.variable = variable;
	}

	public AdornmentType getType() {
		return type;
	}

	public void setType(AdornmentType type) {
		this.type = type;
	}


	public int getConstraintindex() {
		return constraintindex;
	}

	public void setConstraintindex(int constraintindex) {
		this.constraintindex = constraintindex;
	}

	public HashSet<Adornment> getSkolemOf() {
		return skolemOf;
	}

	public void setSkolemOf(HashSet<Adornment> skolemOf) {
		this.skolemOf = skolemOf;
	}

	public Adornment() {
		
	}

	public Adornment(AdornmentType type) {
		// Only FREE changes anything; passing BOUNDED keeps the bounded defaults above.
		if (type == AdornmentType.FREE) {
			setType(type);
			setConstraintindex(0);
			setVariable("");
			setSkolemOf(new HashSet<Adornment>());
		}
	}

	public Adornment(int constraintindex, String variable, HashSet<Adornment> skolemOf) {
		this.type = AdornmentType.FREE;
		this.constraintindex = constraintindex;
		this.variable = variable;
		this.skolemOf = skolemOf;
	}

	public boolean isB() {
		return type == AdornmentType.BOUNDED;
	}

	public boolean isF() {
		return type == AdornmentType.FREE;
	}

	@Override
	public String toString() {
		if (isB()) {
			return "b";
		}
		String sko = "";
		for (Adornment a : getSkolemOf()) {
			sko += a.toString();
		}
		// A free mark with index 2, variable "x" and no nested marks prints f^r2_x().
		return "f^r" + getConstraintindex() + "_" + getVariable() + "(" + sko + ")";
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof Adornment) {
			Adornment a = (Adornment)other;
			if (isB()) {
				return a.isB();
			} else {
				return toString().equals(a.toString());
			}
		} else {
			return false;
		}
	}

	/**
	 * Hashes the printed form, as equals compares it; every bounded adornment prints "b".
	 */
	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
