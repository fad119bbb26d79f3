package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.ChartFieldConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for chart_field_configurations: the fields of a form whose values feed its chart,
 * either a single field or a column of a table field.
 */
public class ChartFieldConfigDao {

    private static ChartFieldConfigDao instance;

    private Context context;

    private ChartFieldConfigDao(Context context) {
        this.context = context;
    }

    public static ChartFieldConfigDao getInstance(Context context) {
        if (instance == null) {
            instance = new ChartFieldConfigDao(context);
        }
        return instance;
    }

    /**
     * The chart fields of the form spec with this unique id, in stored order; an empty list when it
     * has none.
     */
    public List<ChartFieldConfig> getByFormUuid(String formSpecUniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<ChartFieldConfig> configs = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("chart_field_configurations",
                    new String[]{"field_unique_id", "table_field_unique_id", "is_table_field"},
                    "form_spec_unique_id = ?", new String[]{formSpecUniqueId}, null, null, "_id");
            while (cursor.moveToNext()) {
                ChartFieldConfig config = new ChartFieldConfig();
                config.setFieldUniqueId(cursor.getString(0));
                config.setTableFieldUniqueId(cursor.getString(1));
                config.setTableField(Boolean.parseBoolean(cursor.getString(2)));
                configs.add(config);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return configs;
    }
}
