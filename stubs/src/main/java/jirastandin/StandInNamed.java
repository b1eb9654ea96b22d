/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import java.util.function.Function;

/**
 * A stored thing's id and name: equal to any other of its Jira type (the interface it implements)
 * with the same id, hashed by the id, shown as its name.
 *
 * @param <T> the Jira type
 * @param <K> the id's type
 */
abstract class StandInNamed<T, K> {
	private final Class<T> type;
	private final Function<T, K> idOf;
	private final K id;
	/** Set again only when a link type is renamed. */
	volatile String name;

	StandInNamed(Class<T> type, Function<T, K> idOf, K id, String name) {
		this.type = type;
		this.idOf = idOf;
		this.id = id;
		this.name = name;
	}

	public K getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object other) {
		return type.isInstance(other) && id.equals(idOf.apply(type.cast(other)));
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
