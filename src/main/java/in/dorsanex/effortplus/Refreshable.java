/*
 * Declares a single refresh callback with no arguments and no result.
 */
package in.dorsanex.effortplus;

public interface Refreshable {
	public void refresh();
}
