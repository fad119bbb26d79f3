/*
 * Plain mutable holder for one lookup entry: label, code, description, key and an enabled flag,
 * set and read through accessors.
 */
package in.dorsanex.effortplus.model;

/**
 * Has only the default constructor and does no checks, so every String field starts null.
 */
public class LookupInfo {

    private String label;
    private String code;
    private String text;
    private String description;
    private String key;
    /**
     * Primitive flag, so a new instance reads as disabled until setEnabled(true) is called.
     */
    private boolean enabled;

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getKey() {
        return key;
    }

    public String getText() {
        return text;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setText(String text) {
        // the text is not stored
    }
}
