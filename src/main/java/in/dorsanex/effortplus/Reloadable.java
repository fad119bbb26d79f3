/*
 * Implemented by screens that can re-run their data query on request.
 */
package in.dorsanex.effortplus;

public interface Reloadable {

    void reload();

}
