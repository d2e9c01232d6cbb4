/*
 * Checked exception that ClusterHandler catches while comparing marker data.
 */
package se.teldetia;

public class HasNoDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public HasNoDataException(String msg) {
		super(msg);
	}

}
