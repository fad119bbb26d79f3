/*
 * Mutable pair of strings, created through newInstance and filled with setters.
 */
package in.dorsanex.effortplus.model;

import java.io.Serializable;

public class KeyValueHolder implements Serializable {
    /**
     * Package-private, so other classes in this package can read or set key and value without the
     * accessors.
     */
    String key;
    String value;


    public static KeyValueHolder newInstance(){
        return new KeyValueHolder();
    }
    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void reset(String selectedValue) {

    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
