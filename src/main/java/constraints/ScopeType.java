/*
 * Lists the two scopes a constraint can carry.
 */
package constraints;

/**
 * Scope of a constraint: source constraints are chased before target constraints.
 */
public enum ScopeType {
	SOURCE, TARGET
}
