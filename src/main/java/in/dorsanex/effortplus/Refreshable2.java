/*
 * Interface with one method, refresh, which takes no arguments and returns nothing.
 */
package in.dorsanex.effortplus;

public interface Refreshable2 {
    void refresh();
}
