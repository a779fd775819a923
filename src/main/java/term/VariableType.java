/*
 * The two quantifiers a Variable carries; EXISTS changes how it prints.
 */
package term;

/**
 * Quantifier of a {@link Variable}.
 */
public enum VariableType {
	FOR_ALL, EXISTS
}
