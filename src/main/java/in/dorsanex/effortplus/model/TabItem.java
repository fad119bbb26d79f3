/*
 * Carries one page spec from server JSON into a ContentValues row and back out of a Cursor row,
 * with the server's page spec id as the row's _id. The position field is set by callers through
 * setPosition and returned by getIndex. Neither database method writes or reads position, so a
 * page read from the cursor has position 0 until it is set.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * One page of a form spec, shown as a tab, stored in page_specs. The index is the page's position
 * among the form's pages, set when the pages are listed. Columns are read by position in the
 * order of toContentValues.
 */
public class TabItem implements Serializable {
    private Long id;
    private Long formSpecId;
    private Integer pageId;
    private String title;
    private Integer displayOrder;
    /**
     * Stays 0 for a new object; unlike displayOrder it has no column and comes from neither JSON
     * nor cursor.
     */
    private int position;

    public static TabItem fromJson(JSONObject jsonObject, Context context) {
        TabItem page = new TabItem();
        page.id = AppUtils.optLong(jsonObject, "pageSpecId");
        page.formSpecId = AppUtils.optLong(jsonObject, "formSpecId");
        page.pageId = AppUtils.optInteger(jsonObject, "pageId");
        page.title = AppUtils.optString(jsonObject, "title");
        // The server's display order, stored as sent; the position field is set separately.
        page.displayOrder = AppUtils.optInteger(jsonObject, "displayOrder");
        return page;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        if (id != null) values.put("_id", id);
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putInteger(values, "page_id", pageId);
        AppUtils.putString(values, "title", title);
        AppUtils.putInteger(values, "display_order", displayOrder);
        return values;
    }

    public void fromCursor(Cursor cursor) {
        // Five columns, read by index in the order toContentValues writes them; a null numeric
        // column gives null.
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        formSpecId = cursor.isNull(1) ? null : cursor.getLong(1);
        pageId = cursor.isNull(2) ? null : cursor.getInt(2);
        title = cursor.getString(3);
        displayOrder = cursor.isNull(4) ? null : cursor.getInt(4);
    }

    public Long getId() {
        return id;
    }

    public Long getFormSpecId() {
        return formSpecId;
    }

    public Integer getPageId() {
        return pageId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Same value as getTitle.
     */
    public String getName() {
        return title;
    }

    public int getIndex() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
