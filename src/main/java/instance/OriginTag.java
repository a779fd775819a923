/*
 * Two tags that separate instances from queries, each with a plain lower-case name.
 */
package instance;

/**
 * Whether an {@link Instance} is a database instance or a query.
 */
public enum OriginTag {
	INSTANCE("instance"), QUERY("query");

	private final String typeName;

	OriginTag(String typeName) {
		this.typeName = typeName;
	}

	/**
	 * @return the name of the type in plain words, e.g. "query"
	 */
	public String getTypeName() {
		return typeName;
	}
}
