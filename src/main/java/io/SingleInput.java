package io;

import constraints.Constraint;

import instance.Instance;

import java.util.LinkedHashSet;

/**
 * Holds the given set by reference, so getConstraints returns that same set and changes made
 * through either side show in both.
 */
public class SingleInput {
	
	private final Instance instance;
	private final LinkedHashSet<Constraint> constraints;
	
	/**
	 * Container to keep a whole input in one variable.
	 * 
	 * @param instance 
	 * @param constraints
	 */
	public SingleInput(Instance instance, LinkedHashSet<Constraint> constraints){
		this.instance = instance;
		this.constraints = constraints;
	}

	/**
	 * returns the instance of the input
	 * 
	 * @return instance
	 */
	public Instance getInstance() {
		return instance;
	}

	/**
	 * returns the constraints of the input
	 * 
	 * @return constraints
	 */
	public LinkedHashSet<Constraint> getConstraints() {
		return constraints;
	}
}
