/*
 * Checked exception ending ClusterHandler's descent when no child area matches.
 */
package se.teldetia;

public class HasNoChildException extends Exception {

	private static final long serialVersionUID = 1L;

	public HasNoChildException(String msg) {
		super(msg);
	}

}
