/*
 * Checked exception thrown when no cluster holds the given Marker.
 */
package se.teldetia;

public class MissingMarkerException extends Exception {

	private static final long serialVersionUID = -4961311373274572197L;

	public MissingMarkerException(String msg) {
		super(msg);
	}

}
