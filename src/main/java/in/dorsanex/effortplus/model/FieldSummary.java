/*
 * Builds one line of display text from an optional employee header and a list of item strings.
 * Callers fill the list through getItems or the public field, set the header, then read
 * getDisplayText or getLabel.
 */
package in.dorsanex.effortplus.model;

import android.text.TextUtils;

import java.util.ArrayList;

public class FieldSummary {
    public Employee header;

    public ArrayList<String> items = new ArrayList<>();

    public ArrayList<String> getItems() {
        return items;
    }

    /**
     * With a header shown as "X" and items a and b, the result is "X - a, b". Without a header it
     * is "a, b", without items just "X", and with neither an empty string.
     */
    public String getDisplayText() {
        StringBuilder builder = new StringBuilder();

        if (header != null) {
            builder.append(header.getDisplayName());
        }

        if (!items.isEmpty()) {
            if (header != null) {
                builder.append(" - ");
            }

            builder.append(TextUtils.join(", ", items));
        }

        return builder.toString();
    }

    public void setHeader(Employee header) {
        this.header = header;
    }

    /** The header employee's name, or null without a header. */
    public String getLabel() {
        return header == null ? null : header.getName();
    }
}
