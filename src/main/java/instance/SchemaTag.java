/*
 * Two tags marking each relation as belonging to the source or the target.
 */
package instance;

/**
 * Whether a relation of a schema belongs to the source or to the target.
 */
public enum SchemaTag {
	SOURCE, TARGET
}
