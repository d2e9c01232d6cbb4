package se.teldetia;

/**
 * Implemented by marker data. A compareTo result of 0 marks a duplicate when duplicate checking is
 * on.
 */
public interface ClusterInterface<T> {
	public int compareTo(T t);

	// return true if data in markers fits in the filter
	public boolean filter(String[] filter);
}
