/*
 * Callbacks when an item is selected or moved between positions.
 */
package in.dorsanex.effortplus;

public interface ItemEventListener {

    void onItemSelected(DatabaseWrapper entity);

    void onItemMoved(DatabaseWrapper entity, int oldPos, int newPos);

}
