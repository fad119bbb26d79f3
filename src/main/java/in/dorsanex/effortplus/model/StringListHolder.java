/*
 * Serializable pair of a title and a list of strings. setItems keeps the given list itself,
 * without copying, so later changes to that list show through getItems.
 */
package in.dorsanex.effortplus.model;

import java.io.Serializable;
import java.util.List;

public class StringListHolder implements Serializable {
    List<String> items;

    String title;

    public List<String> getItems() {
        return items;
    }

    public String getTitle(){
        return  title;
    }

    public void setItems(List<String> items){
        this.items = items;
    }

    public void setTitle(String title){
        this.title = title;
    }

    // Accepts a value but does not store it.
    public void setValue(String value){}

}
