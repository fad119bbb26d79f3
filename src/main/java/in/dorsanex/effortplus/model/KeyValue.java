/*
 * Plain mutable holder that pairs a nullable Long key with a nullable Integer value, read and
 * written only through its getters and setters.
 */
package in.dorsanex.effortplus.model;

public class KeyValue {
    private Long key;
    private Integer value;
    private String stringKey;

    public Long getKey() {
        return key;
    }

    public Integer getValue() {
        return value;
    }

    public void setKey(Long key) {
        this.key = key;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "KeyValue{" +
                "key=" + key +
                ", value=" + value +
                ", stringKey='" + stringKey + '\'' +
                '}';
    }
}
