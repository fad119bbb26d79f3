/*
 * Reads and writes rows of the entities table and builds the SQL that lists, groups and filters
 * them. One shared EntityDao is made on the first getInstance call, and that call also fills
 * static references to the field spec, field value, customer and employee stores that the filter
 * and formatting code use. Grouping takes two steps: createEntityGroupView rebuilds
 * entity_group_view from chosen field specs, and then getGroupsByFields, getGroupEntityIds and
 * buildEntityCategory read that view. Saves insert or update by local or remote id, while the
 * visibility and deletion updates match on remote_id. Many short methods at the end forward to the
 * query methods under other names.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.model.AnniversaryDto;
import in.dorsanex.effortplus.model.EntityCategory;
import in.dorsanex.effortplus.model.EntityGroup;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.StringListHolder;
import in.dorsanex.effortplus.model.TagDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A visibility rule recurs throughout: the visible = 'true' filter is added for a spec only when
 * at least one of its entities is marked visible, and otherwise every non-deleted entity of the
 * spec is listed.
 */
public class EntityDao {
  /**
   * Set during the first getInstance call to the same object as instance; methods reach
   * hasVisibleEntitiesForSpec and the id conversions through it.
   */
  private static EntityDao lookupInstance = null;
  private static EntityDao instance = null;
  /**
   * buildFilterQuery uses this to read a filter's field type, and buildEntityCategory uses it to
   * read a field spec label.
   */
  private static EntityFieldSpecDao filterStore = null;
  /**
   * buildFilterQuery uses this to turn a type 5 filter value into the stored option value it is
   * compared with.
   */
  private static EntityFieldValueDao fieldValueDao;
  /**
   * Turns a type 7 filter's remote id into the local id that entity_fields.local_value holds.
   */
  private static CustomerRepository entityLookup = null;
  /**
   * Turns a type 15 filter's remote id into the local id that entity_fields.local_value holds.
   */
  private static EmployeeDao employeeDao = null;
  /**
   * Context of the first getInstance caller; every later call reuses it.
   */
  private Context context;

  private EntityDao(Context context) {
    this.context = context;
  }

  /**
   * Only the first call creates the object and the static helpers, and only its context is kept;
   * later calls return the same object whatever context they pass. The recursive call at the end
   * returns at once because instance is already set by then, so lookupInstance ends up equal to
   * instance.
   */
  public static EntityDao getInstance(Context context) {
    if (instance == null) {
      instance = new EntityDao(context);
      filterStore = EntityFieldSpecDao.getInstance(context);
      fieldValueDao = EntityFieldValueDao.getInstance(context);
      entityLookup = CustomerRepository.getInstance(context);
      employeeDao = EmployeeDao.getInstance(context);
      lookupInstance = getInstance(context);
    }
    return instance;
  }

  /**
   * Turns a stored field value into display text according to the field type. Types 7 and 15 are
   * handled only when localValue is non-empty: its number is looked up, and only when it is the
   * text "null" does the name come from remoteValue's id instead. Type 14 needs a local value that
   * is non-empty and not "null"; without one it falls through to the remoteValue rules below. For
   * example, type 4 with "true" gives "Yes", and type 5 shows the option name for the id in
   * remoteValue.
   */
  public static String formatFieldValue(Context context, String localValue, String remoteValue, int type) {
    String displayValue;
    if (type == 7 && !TextUtils.isEmpty(localValue)) {
      CustomerRepository customerRepo = CustomerRepository.getInstance(context);
      displayValue = (localValue != null && !localValue.equalsIgnoreCase("null")) ? customerRepo.getNameByLocalId(Long.parseLong(localValue)) : customerRepo.getNameByRemoteId(Long.parseLong(remoteValue));
    } else if (type == 15 && !TextUtils.isEmpty(localValue)) {
      EmployeeDao employeeDao = EmployeeDao.getInstance(context);
      displayValue = (localValue != null && !localValue.equalsIgnoreCase("null")) ? employeeDao.getNameByLocalId(Long.parseLong(localValue)) : employeeDao.getNameByRemoteId(Long.parseLong(remoteValue));
    } else if (type == 14 && !TextUtils.isEmpty(localValue) && !localValue.equalsIgnoreCase("null")) {
      displayValue = getInstance(context).getListIdentifierById(Long.parseLong(localValue));
    } else if (TextUtils.isEmpty(remoteValue)) {
      displayValue = remoteValue;
    } else if (type == 3) {
      // The number is parsed through AppUtils.parseNumber and printed in the app's decimal format.
      displayValue = AppUtils.getDecimalFormat(context).format(AppUtils.parseNumber(remoteValue));
    } else if (type == 4) {
      displayValue = Boolean.parseBoolean(remoteValue) ? "Yes" : "No";
    } else if (type == 5) {
      EntityFieldValueDao selectorOptionValueDao = EntityFieldValueDao.getInstance(context);
      displayValue = selectorOptionValueDao.getOptionName(Long.parseLong(remoteValue));
    } else if (type == 31) {
      displayValue = TerritoryDao.getInstance(context).getName(Long.parseLong(remoteValue));
    } else if (type == 11) {
      // Expects "HH:mm" text of at least five characters: "09:30" reads hour 9 from characters 0-1
      // and minute 30 from characters 3-4, skipping the separator at index 2.
      int hour = Integer.parseInt(remoteValue.substring(0, 2));
      int min = Integer.parseInt(remoteValue.substring(3, 5));
      displayValue = AppUtils.getTimeFormat(context).format(AppUtils.buildTime(hour, min));
    } else if (type == 12) {
      displayValue = "Image";
    } else if (type == 13) {
      displayValue = "Signature";
    } else {
      displayValue = remoteValue;
    }
    return displayValue;
  }

  /**
   * Returns one group per distinct combination of values for the given field spec ids, plus a
   * final empty "Uncategory" group. It reads entity_group_view, which createEntityGroupView must
   * have built for the same ids. With "12,15" the query is SELECT "12", "15" FROM
   * entity_group_view GROUP BY "12", "15" ORDER BY UPPER("12_name"), UPPER("15_name").
   */
  public ArrayList<EntityGroup> getGroupsByFields(String fieldSpecIds) {
    ArrayList<EntityGroup> entityGroups = new ArrayList<>();
    DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
    String[] fieldIds = fieldSpecIds.split(",");
    StringBuilder fields = new StringBuilder();
    StringBuilder orderName = new StringBuilder();
    orderName.append(" ORDER BY ");
    for (int i = 0; i < fieldIds.length; i++) {
      // Double quotes make each id a column name of the view rather than a number literal.
      fields.append("\"" + fieldIds[i] + "\" ");
      String orderClause = "\"" + fieldIds[i] + "_name" + "\" ";
      orderName.append("UPPER(");
      orderName.append(orderClause);
      orderName.append(") ");
      if (i != fieldIds.length - 1) {
        fields.append(", ");
        orderName.append(", ");
      }
    }
    String query = "SELECT " + fields.toString() + " FROM entity_group_view GROUP BY " + fields.toString() + orderName.toString();
    Cursor cursor = database.rawQuery(query, null);
    // count numbers the real groups from 1 in the order the query returns them.
    int count = 0;
    while (cursor.moveToNext()) {
      count++;
      StringBuilder group = new StringBuilder();
      for (int i = 0; i < cursor.getColumnCount(); i++) {
        // Column values are joined with "-", so ids 101 and 205 give the key "101-205".
        // getListIdentifiersJoined and getGroupEntityIds both split this key on "-" again.
        group.append(cursor.getString(i));
        if (i != cursor.getColumnCount() - 1) {
          group.append("-");
        }
      }
      EntityGroup entityGroup = new EntityGroup();
      entityGroup.setEntityGroupIDs(group.toString());
      entityGroup.setEntityGroupName(getListIdentifiersJoined(group.toString()));
      ArrayList<String> itemIds = getGroupEntityIds(group.toString(), fieldSpecIds);
      entityGroup.setGroupItems(itemIds);
      entityGroup.setGroupItemCount(itemIds.size());
      entityGroup.setGroupID(count);
      entityGroup.setSectionInstanceIds(new ArrayList<>());
      entityGroup.setItemInstanceIdsMap(new HashMap<>());
      entityGroups.add(entityGroup);
    }
    // The "Uncategory" group has no item ids and takes the next number after the last real group,
    // for example 4 after three groups.
    EntityGroup entityGroup = new EntityGroup();
    entityGroup.setEntityGroupName("Uncategory");
    ArrayList<String> emptyItem = new ArrayList<>();
    entityGroup.setGroupItems(emptyItem);
    entityGroup.setGroupItemCount(emptyItem.size());
    entityGroup.setGroupID(count + 1);
    entityGroup.setSectionInstanceIds(new ArrayList<>());
    entityGroup.setItemInstanceIdsMap(new HashMap<>());
    entityGroups.add(entityGroup);
    if (cursor != null) {
      cursor.close();
    }
    return entityGroups;
  }

  /**
   * Returns a single group numbered 1 that holds the ids of all non-deleted entities of the spec,
   * sorted case-insensitively by list identifier. The visible filter is added only when the spec
   * has any visible entity.
   */
  public ArrayList<EntityGroup> getSingleGroupForSpec(Long entitySpecId) {
    ArrayList<EntityGroup> entityGroups = new ArrayList<>();
    DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
    String query = "SELECT entities._id FROM entities WHERE entities.deleted = 'false'";
    if (EntityDao.lookupInstance.hasVisibleEntitiesForSpec(entitySpecId))
      query = query + " AND (entities.visible = 'true')";
    query = query + " AND entities.entity_spec_id = " + entitySpecId +
            " ORDER BY UPPER(list_identifier)";
    Cursor cursor = null;
    try {
      cursor = database.rawQuery(query, null);
      ArrayList<String> itemIds = new ArrayList<String>();
      while (cursor.moveToNext()) {
        itemIds.add(cursor.getString(0));
      }
      EntityGroup entityGroup = new EntityGroup();
      entityGroup.setGroupID(1);
      entityGroup.setGroupItemCount(itemIds.size());
      entityGroup.setGroupItems(itemIds);
      entityGroup.setSectionInstanceIds(new ArrayList<>());
      entityGroup.setItemInstanceIdsMap(new HashMap<>());
      entityGroups.add(entityGroup);
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return entityGroups;
  }

  /**
   * Returns null when no row has that local id.
   */
  public String getListIdentifierById(long entityId) {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
    String query = "_id = " + entityId;

    Cursor cursor = null;
    try {
      cursor = database.query("entities", new String[]{"list_identifier"}, query, null, null, null, null);
      String listIdentifier;
      if (cursor.moveToNext()) {
        listIdentifier = cursor.getString(0);
      } else {
        listIdentifier = null;
      }
      return listIdentifier;
    } finally {
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * Same lookup matched on remote_id; returns null when no row matches.
   */
  public String getListIdentifierByRemoteId(long remoteId) {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
    String query = "remote_id = " + remoteId;
    Cursor cursor = null;
    try {
      cursor = database.query("entities", new String[]{"list_identifier"}, query, null, null, null, null);
      String listIdentifier;
      if (cursor.moveToNext()) {
        listIdentifier = cursor.getString(0);
      } else {
        listIdentifier = null;
      }
      return listIdentifier;
    } finally {
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * Precondition: the entity must exist, because the cursor is read without checking the result of
   * moveToNext.
   */
  public long getEntitySpecIdById(long localId) {
    DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
    String selection = "_id = " + localId;
    Cursor cursor = null;
    try {
      cursor = db.query("entities", new String[]{"entity_spec_id"}, selection, null, null, null, null);
      cursor.moveToNext();
      return cursor.getLong(0);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /** The local customer id held in the entity's customer (type 7) field, or null. */
  public Long getCustomerId(long entityId) {
    DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
    Cursor cursor = null;
    try {
      // The entity id and the type 7 are bound as arguments. LIMIT 1 takes the first matching
      // field, and a value that is not all digits gives null.
      cursor = db.rawQuery("SELECT ef.local_value FROM entity_fields ef JOIN entity_field_specs efs ON efs._id = ef.field_spec_id"
              + " WHERE ef.local_entity_id = ? AND efs.type = ? AND ef.local_value IS NOT NULL LIMIT 1",
              new String[]{String.valueOf(entityId), String.valueOf(7)});
      String value = cursor.moveToNext() ? cursor.getString(0) : null;
      return !TextUtils.isEmpty(value) && TextUtils.isDigitsOnly(value) ? Long.valueOf(value) : null;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /** The local id of the entity inserted last, or null when there is none. */
  public Long getLastEntityId() {
    DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
    Cursor cursor = null;
    try {
      // MAX over an empty table still returns one row holding NULL, and the isNull check turns
      // that into null.
      cursor = db.rawQuery("SELECT MAX(_id) FROM entities", null);
      return cursor.moveToNext() && !cursor.isNull(0) ? cursor.getLong(0) : null;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /** The entity spec of the entity inserted last, or null when there is none. */
  public Long getEntityTypeId() {
    DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
    Cursor cursor = null;
    try {
      // Takes the row with the highest _id, which is the same row getLastEntityId reports.
      cursor = db.rawQuery("SELECT entity_spec_id FROM entities ORDER BY _id DESC LIMIT 1", null);
      return cursor.moveToNext() && !cursor.isNull(0) ? cursor.getLong(0) : null;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Builds a TagDto for each non-deleted entity of the given spec, reading every provider column
   * through the alias e. Returns null rather than an empty list when no rows match.
   */
  public List<TagDto> getEntitiesForSpec(long tagSpecId) {
    DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
    // The constructor is private, so this getInstance call returns the same object as this.
    boolean isVisibility = EntityDao.getInstance(EffortApplication.getInstance().getApplicationContext()).hasVisibleEntitiesForSpec(tagSpecId);
    String appendQuery = "";
    if (isVisibility) {
      appendQuery = " AND (entities.visible = 'true')";
    }
    String columns = "";
    // Produces "e.a, e.b, e.c" from ALL_COLUMNS, with no comma after the last column.
    for (int i = 0; i < EffortProvider.Entities.ALL_COLUMNS.length; i++) {
      String temp = EffortProvider.Entities.ALL_COLUMNS[i];
      if (EffortProvider.Entities.ALL_COLUMNS.length - 1 == i)
        columns = columns + "e." + temp;
      else
        columns = columns + "e." + temp + ", ";
    }
    String query = "SELECT " + columns +
            " FROM entities e" +
            " WHERE  e.deleted = 'false'" + appendQuery + " AND e.entity_spec_id = " + tagSpecId;
    Cursor cursor = null;
    List<TagDto> entries = null;
    try {
      cursor = db.rawQuery(query, null);
      // The list is created only when rows exist, which is why an empty result comes back as null.
      if (cursor.getCount() > 0)
        entries = new ArrayList<TagDto>(cursor.getCount());
      while (cursor.moveToNext()) {
        EntityRecord entity = new EntityRecord();
        entity.loadFromCursor(cursor, this.context);
        TagDto tagDto = new TagDto();
        tagDto.fillFromTaggedEntity(entity, this.context);
        entries.add(tagDto);
      }
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return entries;
  }

  /**
   * Runs on the database the caller passes in, unlike getEntityRecordById, and returns null when
   * the id is absent.
   */
  public EntityRecord queryEntityRecordById(DatabaseWrapper db, Long localId) {
    EntityRecord entity = null;
    Cursor cursor = null;
    String selection = "_id = " + localId;
    try {
      cursor = db.query("entities", EffortProvider.Entities.ALL_COLUMNS, selection, null, null, null, null);
      if (cursor.moveToNext()) {
        entity = new EntityRecord();
        entity.loadFromCursor(cursor, context);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return entity;
  }

  public EntityRecord getEntityRecordById(Long localId) {
    DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
    return queryEntityRecordById(db, localId);
  }

  /**
   * Returns null when no row has that remote id.
   */
  public EntityRecord getEntityRecordByRemoteId(long remoteId) {
    DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
    String query = "remote_id = " + remoteId;
    Cursor cursor = null;
    try {
      cursor = db.query("entities", EffortProvider.Entities.ALL_COLUMNS, query, null, null, null, null);
      EntityRecord entityRecord = null;
      if (cursor.moveToNext()) {
        entityRecord = new EntityRecord();
        entityRecord.loadFromCursor(cursor, context);
      }
      return entityRecord;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * localIds is a comma separated list placed inside IN (...). group_concat always yields one row,
   * so a list that matches nothing returns null, and rows whose externalId is NULL are left out of
   * the joined text.
   */
  public String getExternalIdsByLocalIds(String localIds) {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
    String ids = "SELECT group_concat(externalId)FROM entities WHERE _id IN( " + localIds + ")";
    Cursor cursor = null;
    try {
      cursor = database.rawQuery(ids, null);
      if (cursor.moveToNext())
        return cursor.getString(0);
      else
        return null;
    } finally {
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * Returns null when the id is absent or its externalId is NULL.
   */
  public String getExternalIdById(long localId) {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
    String ids = "SELECT externalId FROM entities WHERE _id = " + localId;
    Cursor cursor = null;
    try {
      cursor = database.rawQuery(ids, null);
      if (cursor.moveToNext())
        return cursor.getString(0);
      else
        return null;
    } finally {
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * Uses list_identifier when externalId is NULL. The remote id is compared as a quoted text
   * literal.
   */
  public String getExternalIdOrListIdentifier(String remoteId) {
    DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
    String query =
            "SELECT IFNULL(externalId,list_identifier) AS VALUE " +
                    "FROM entities " +
                    "WHERE remote_id = '" + remoteId + "' " +
                    "LIMIT 1";
    Cursor cursor = null;
    try {
      cursor = db.rawQuery(query, null);
      return cursor.moveToNext() ? cursor.getString(0) : null;
    } finally {
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * The title string is passed to the provider as the selection, with the spec id bound as its one
   * argument, and the same string becomes the holder's title. Items come back sorted by
   * list_identifier and are null when no rows match.
   */
  public StringListHolder getListIdentifierHolder(String title, Long entitySpecId) {
    StringListHolder holder = new StringListHolder();
    ContentResolver resolver = context.getContentResolver();
    Cursor cursor = null;
    ArrayList<String> listIdentifiers = null;
    try {
      cursor = resolver.query(EffortProvider.EntityListItems.CONTENT_URI, new String[]{
                      "list_identifier",
                      "_id"
              }, title, new String[]{
                      "" + entitySpecId
              },
              "list_identifier"
      );
      if (cursor.getCount() > 0)
        listIdentifiers = new ArrayList<String>();
      while (cursor.moveToNext()) {
        String listIdentifier = cursor.getString(0);
        listIdentifiers.add(listIdentifier);
      }
    } finally {
      if (cursor != null)
        cursor.close();
      holder.setItems(listIdentifiers);
      holder.setTitle(title);
    }
    return holder;
  }

  /**
   * The result starts with the bare spec id, followed by a LIKE search on list_identifier and an
   * _id IN (...) filter subquery, each added only when present. Searching "O'Neil" for spec 42
   * with no filters gives "42 AND list_identifier LIKE '%O''Neil%'". The text forms a condition
   * only when it is placed after a spec id comparison in the surrounding SQL.
   */
  public String buildEntityWhereClause(ArrayList<FilterCriteria> entityFilters, String searchCriteria, long entitySpecId) {
    String searchQuery = TextUtils.isEmpty(searchCriteria) ? "" : " AND " +
            "list_identifier LIKE '%" + searchCriteria.replace("'", "''") + "%'";
    // No argument list is passed, so every filter value is written into the SQL as a literal.
    String filterQuery = buildFilterQuery(entityFilters, "", null);
    if (!TextUtils.isEmpty(filterQuery))
      filterQuery = " AND _id IN (" + filterQuery + ")";
    return entitySpecId + searchQuery + filterQuery;
  }

  // Builds a query selecting the local ids of entities that match all the given filters.
  // When formatArguments is given, plain value comparisons use bound arguments instead of literals.
  public String buildFilterQuery(ArrayList<FilterCriteria> entityFilters, String connector, List<String> formatArguments) {
    // Each filter i gets its own entity_fields alias ei. Every alias after e0 is joined on e0's
    // local_entity_id, so all conditions must hold for one entity. Two filters give SELECT
    // DISTINCT e0.local_entity_id FROM entity_fields e0 JOIN entity_fields e1 ON
    // e1.local_entity_id = e0.local_entity_id WHERE (...) AND (...). A null or empty filter list
    // gives an empty string.
    StringBuilder joinClause = new StringBuilder();
    StringBuilder falseClause = new StringBuilder();

    if (entityFilters != null && !entityFilters.isEmpty()) {
      ArrayList<String> filterQueries = new ArrayList<>();
      for (int i = 0; i < entityFilters.size(); i++) {
        FilterCriteria filter = entityFilters.get(i);
        String currentJoinClause = "";
        String currentAlias = "e" + i;
        if (i == 0) {
          currentJoinClause = currentJoinClause + "entity_fields " + currentAlias + " ";
          joinClause.append(currentJoinClause);
        } else {
          currentJoinClause = " JOIN entity_fields " + currentAlias +
                  " ON " + currentAlias + ".local_entity_id = e0.local_entity_id ";
          joinClause.append(currentJoinClause);
        }
        String whereClause = "";
        // The field type decides the comparison. Types 7, 15 and 14 compare local ids in
        // local_value, selectors containing "_" go through section fields, and all other fields
        // compare remote_value.
        int fieldType = filterStore.getFieldType(filter.getFieldSpecId());
        // The type 7 filter value is a remote id, converted to a local id through entityLookup. A
        // non-numeric value or an unknown id leaves whereClause empty, so the filter adds a join
        // but no condition.
        if (fieldType == 7) {
          Object groupIdentifier = null;
          if (!TextUtils.isEmpty(filter.getValue())) {
            try {
              groupIdentifier = entityLookup.getCustomerIdByRemoteId(Long.parseLong(filter.getValue()));
            } catch (NumberFormatException ignored) {
            }
            if (groupIdentifier != null) {
              whereClause = whereClause + "(";
              whereClause = whereClause + currentAlias + ".field_spec_id = " + filter.getFieldSpecId();
              whereClause = whereClause + " AND " + currentAlias + ".local_value";
              // Condition codes map to operators: 0 =, 1 !=, 2 >, 3 <, 4 >=, 5 <=, 10 IN, 11 NOT
              // IN.
              if (filter.getCondition() == 0) {
                whereClause = whereClause + " = ";
              } else if (filter.getCondition() == 1) {
                whereClause = whereClause + " != ";
              } else if (filter.getCondition() == 2) {
                whereClause = whereClause + " > ";
              } else if (filter.getCondition() == 3) {
                whereClause = whereClause + " < ";
              } else if (filter.getCondition() == 4) {
                whereClause = whereClause + " >= ";
              } else if (filter.getCondition() == 5) {
                whereClause = whereClause + " <= ";
              } else if (filter.getCondition() == 10) {
                whereClause = whereClause + " IN ";
              } else if (filter.getCondition() == 11) {
                whereClause = whereClause + " NOT IN ";
              }
              // IN and NOT IN need a list in parentheses, so the single quoted id is wrapped. For
              // example, local id 8 with condition 10 gives e0.local_value IN ('8').
              if (filter.getCondition() == 10 || filter.getCondition() == 11) {
                whereClause = whereClause + "(";
                whereClause = whereClause + "'" + groupIdentifier + "'";
                whereClause = whereClause + ")";
              } else {
                whereClause = whereClause + "'" + groupIdentifier + "'";
              }
              whereClause = whereClause + ")";
            }
          }
        } else if (fieldType == 15) {
          Object employeeIdentifier = null;
          if (!TextUtils.isEmpty(filter.getValue())) {
            try {
              employeeIdentifier = employeeDao.getEmployeeIdByRemoteId(Long.parseLong(filter.getValue()));
            } catch (NumberFormatException ignored) {
            }
            if (employeeIdentifier != null) {
              whereClause = whereClause + "(";
              whereClause = whereClause + currentAlias + ".field_spec_id = " + filter.getFieldSpecId();
              whereClause = whereClause + " AND " + currentAlias + ".local_value";
              if (filter.getCondition() == 0) {
                whereClause = whereClause + " = ";
              } else if (filter.getCondition() == 1) {
                whereClause = whereClause + " != ";
              } else if (filter.getCondition() == 2) {
                whereClause = whereClause + " > ";
              } else if (filter.getCondition() == 3) {
                whereClause = whereClause + " < ";
              } else if (filter.getCondition() == 4) {
                whereClause = whereClause + " >= ";
              } else if (filter.getCondition() == 5) {
                whereClause = whereClause + " <= ";
              } else if (filter.getCondition() == 10) {
                whereClause = whereClause + " IN ";
              } else if (filter.getCondition() == 11) {
                whereClause = whereClause + " NOT IN ";
              }
              if (filter.getCondition() == 10 || filter.getCondition() == 11) {
                whereClause = whereClause + "(";
                whereClause = whereClause + "'" + employeeIdentifier + "'";
                whereClause = whereClause + ")";
              } else {
                whereClause = whereClause + "'" + employeeIdentifier + "'";
              }
              whereClause = whereClause + ")";
            }
          }
        } else if (fieldType == 14) {
          String localIds = null;
          if (!TextUtils.isEmpty(filter.getValue())) {
            try {
              localIds = lookupInstance.getLocalIdsFromRemoteIds(filter.getValue());
            } catch (NumberFormatException ignored) {
            }
            if (localIds != null) {
              whereClause = whereClause + "(";
              whereClause = whereClause + currentAlias + ".field_spec_id = " + filter.getFieldSpecId();
              whereClause = whereClause + " AND " + currentAlias + ".local_value";
              if (filter.getCondition() == 0) {
                whereClause = whereClause + " = ";
              } else if (filter.getCondition() == 1) {
                whereClause = whereClause + " != ";
              } else if (filter.getCondition() == 2) {
                whereClause = whereClause + " > ";
              } else if (filter.getCondition() == 3) {
                whereClause = whereClause + " < ";
              } else if (filter.getCondition() == 4) {
                whereClause = whereClause + " >= ";
              } else if (filter.getCondition() == 5) {
                whereClause = whereClause + " <= ";
              } else if (filter.getCondition() == 10) {
                whereClause = whereClause + " IN ";
              } else if (filter.getCondition() == 11) {
                whereClause = whereClause + " NOT IN ";
              }
              whereClause = whereClause + "(" + localIds + ")";
              whereClause = whereClause + ")";
            }
          }
        } else if (filter.getSelector() != null && filter.getSelector().contains("_")) {
          whereClause = whereClause + "(";
          whereClause = whereClause + currentAlias + ".local_entity_id";
          if (filter.getCondition() == 0 || filter.getCondition() == 10) {
            whereClause = whereClause + " IN ";
          } else if (filter.getCondition() == 1 || filter.getCondition() == 11) {
            whereClause = whereClause + " NOT IN ";
          }
          whereClause = whereClause + " (SELECT local_value FROM entity_section_fields WHERE entity_spec_id = ";
          String fieldSpecQuery = "(SELECT type_extra FROM field_specs WHERE form_spec_id = " + filter.getFormSpecId() + " AND " +
                  "selector = '" + escapeQuotes(filter.getSelector().split("_")[0]) + "')";
          whereClause = whereClause + fieldSpecQuery;
          whereClause = whereClause + " AND local_entity_id = " + filter.getEntityId();
          // toSqlLiteral writes a numeric value bare and quotes anything else.
          whereClause = whereClause + " AND section_field_spec_id = " + toSqlLiteral(filter.getValue()) + "))";
        } else {
          whereClause = whereClause + "(";
          whereClause = whereClause + currentAlias + ".field_spec_id = " + filter.getFieldSpecId();
          // Conditions 0, 1, 10 and 11 compare text case-insensitively by applying UPPER to both
          // sides; conditions 2 to 5 go to the numeric branch below.
          if ((filter.getCondition() == 0 || filter.getCondition() == 1) || (filter.getCondition() == 10 || filter.getCondition() == 11)) {
            whereClause = whereClause + " AND " + "UPPER(" + currentAlias + ".remote_value)";
            if (filter.getCondition() == 0) {
              whereClause = whereClause + " = ";
            } else if (filter.getCondition() == 1) {
              whereClause = whereClause + " != ";
            } else if (filter.getCondition() == 2) {
              whereClause = whereClause + " > ";
            } else if (filter.getCondition() == 3) {
              whereClause = whereClause + " < ";
            } else if (filter.getCondition() == 4) {
              whereClause = whereClause + " >= ";
            } else if (filter.getCondition() == 5) {
              whereClause = whereClause + " <= ";
            } else if (filter.getCondition() == 10) {
              whereClause = whereClause + " IN ";
            } else if (filter.getCondition() == 11) {
              whereClause = whereClause + " NOT IN ";
            }
            // With an argument list, the value becomes a ? placeholder and is appended to
            // formatArguments in clause order, so the list lines up with the placeholders in the
            // finished query. An empty value is bound as the text "NULL", not as SQL NULL.
            if (formatArguments != null) {
              whereClause = whereClause + "(UPPER(?)";
            } else {
              whereClause = whereClause + "(UPPER('";
            }
            String remoteValue = null;
            // A type 5 filter is compared with the value fieldValueDao returns for this field spec
            // and filter value, not with the filter text itself.
            if (fieldType == 5) {
              remoteValue = ("" + fieldValueDao.getOptionValue(filter.getFieldSpecId(), filter.getValue()));
              if (formatArguments != null) {
                if (!TextUtils.isEmpty(remoteValue))
                  formatArguments.add(remoteValue);
                else
                  formatArguments.add("NULL");
              }
            } else if (fieldType == 4) {
              // "Yes" and "No", in any case, become "true" and "false"; any other value passes
              // through unchanged.
              if (filter.getValue() != null && filter.getValue().equalsIgnoreCase("yes"))
                remoteValue = "true";
              else if (filter.getValue() != null && filter.getValue().equalsIgnoreCase("no"))
                remoteValue = "false";
              else
                remoteValue = filter.getValue();
              if (formatArguments != null) {
                if (!TextUtils.isEmpty(remoteValue))
                  formatArguments.add(remoteValue);
                else
                  formatArguments.add("NULL");
              }
            } else {
              if (formatArguments != null) {
                if (!TextUtils.isEmpty(filter.getValue())) {
                  formatArguments.add(filter.getValue());
                } else {
                  formatArguments.add("NULL");
                }
              } else {
                remoteValue = filter.getValue();
              }
            }
            // In literal mode single quotes are doubled. A filter on spec 9 with condition 0 and
            // value "Abc" gives (e0.field_spec_id = 9 AND UPPER(e0.remote_value) =
            // (UPPER('Abc'))).
            if (formatArguments == null) {
              whereClause = whereClause + (remoteValue == null ? null : remoteValue.replace("'", "''"));
              whereClause = whereClause + "')))";
            } else {
              whereClause = whereClause + "))";
            }
          } else {
            // Range conditions cast remote_value to a number and always write the value as a
            // quoted literal, even when formatArguments is given, so they add no argument to the
            // list.
            whereClause = whereClause + " AND CAST(" + currentAlias + ".remote_value" + " as decimal" + " )";
            if (filter.getCondition() == 2) {
              whereClause = whereClause + " > ";
            } else if (filter.getCondition() == 3) {
              whereClause = whereClause + " < ";
            } else if (filter.getCondition() == 4) {
              whereClause = whereClause + " >= ";
            } else if (filter.getCondition() == 5) {
              whereClause = whereClause + " <= ";
            }
            whereClause = whereClause + "(" + "'";
            if (fieldType == 5) {
              whereClause = whereClause + escapeQuotes("" + fieldValueDao.getOptionValue(filter.getFieldSpecId().longValue(), filter.getValue()));
            } else if (fieldType == 4) {
              if (filter.getValue() != null && filter.getValue().equalsIgnoreCase("yes"))
                whereClause = whereClause + "true";
              else if (filter.getValue() != null && filter.getValue().equalsIgnoreCase("no"))
                whereClause = whereClause + "false";
              else
                whereClause = whereClause + escapeQuotes(filter.getValue());
            } else {
              whereClause = whereClause + escapeQuotes(filter.getValue());
            }
            whereClause = whereClause + "'" + "))";
          }
        }

        // Filters that produced no condition are skipped here, but their join alias stays in the
        // FROM clause.
        if (!TextUtils.isEmpty(whereClause))
          filterQueries.add(whereClause);
      }
      falseClause.append("SELECT DISTINCT e0.local_entity_id FROM ");
      falseClause.append(joinClause);
      if (!filterQueries.isEmpty()) {
        falseClause.append(" WHERE ");
        falseClause.append(TextUtils.join(" AND ", filterQueries));
      }
    }
    return falseClause.toString();
  }

  /**
   * Doubles single quotes so the value can sit inside a SQL string literal; null stays null.
   */
  private static String escapeQuotes(String value) {
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Examples: " 7 " gives 7, "a'b" gives 'a''b', and null gives NULL.
   */
  private static String toSqlLiteral(String value) {
    if (value == null)
      return "NULL";
    try {
      return String.valueOf(Long.parseLong(value.trim()));
    } catch (NumberFormatException e) {
      return "'" + value.replace("'", "''") + "'";
    }
  }

  /**
   * DateUtils parses the stored text; returns null when the id is absent.
   */
  public Date getLocalCreationTimeById(Long localId) {
    DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
    String query = "SELECT local_creation_time FROM entities WHERE _id = " + localId;
    Cursor cursor = null;
    try {
      cursor = db.rawQuery(query, null);
      return cursor.moveToNext() ? DateUtils.parseDate(cursor.getString(0)) : null;
    } finally {
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * saveEntityRecord uses this to keep the stored creation time when it updates a row by remote
   * id.
   */
  public Date getLocalCreationTimeByRemoteId(Long remoteId) {
    DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
    String query = "SELECT local_creation_time FROM entities WHERE remote_id = " + remoteId;
    Cursor cursor = null;
    try {
      cursor = db.rawQuery(query, null);
      return cursor.moveToNext() ? DateUtils.parseDate(cursor.getString(0)) : null;
    } finally {
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * Returns the newest entity that has no remote id yet, by highest _id, or null when every entity
   * has one.
   */
  public Long getLastLocalOnlyId() {
    DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
    Cursor cursor = null;
    String[] columns = new String[]{"_id"};
    try {
      cursor = db.query("entities", columns, "remote_id IS NULL ", null, null, null, "_id DESC", "1");
      if (cursor.moveToNext() && !cursor.isNull(0))
        return cursor.getLong(0);
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return null;
  }

  /**
   * Runs the given SQL and reads the first column of each row as a long; an empty result gives an
   * empty list.
   */
  public List<Long> getIdsByQuery(String query) {
    DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
    List<Long> entityIds = new ArrayList<>();

    Cursor cursor = null;
    try {
      cursor = db.rawQuery(query, null);
      while (cursor.moveToNext()) {
        entityIds.add(cursor.getLong(0));
      }
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return entityIds;
  }

  public Long findLocalIdByRemoteId(Long remoteId) {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
    return queryLocalIdByRemoteId(remoteId, database);
  }

  /**
   * Returns null when no row matches. A null remoteId produces "remote_id = null", which matches
   * no row and so also gives null.
   */
  public Long queryLocalIdByRemoteId(Long remoteId, DatabaseWrapper database) {
    Cursor cursor = null;
    try {
      cursor = database.rawQuery("SELECT _id FROM entities WHERE remote_id = " + remoteId, null);
      if (cursor.moveToNext() && !cursor.isNull(0))
        return cursor.getLong(0);
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return null;
  }

  /**
   * Accepts only text made of digits, commas and ']' characters; empty input or any other
   * character returns null before querying. For "5,8" it returns the local ids of the matching
   * rows joined by commas, or null when none match.
   */
  public String getLocalIdsFromRemoteIds(String remoteIds) {
    if (TextUtils.isEmpty(remoteIds))
      return null;
    int index;
    index = 0;
    boolean isStr = Pattern.matches("[]\\d,]+", remoteIds);
    if (!isStr)
      return null;
    DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
    Cursor cursor = null;
    try {
      cursor = database.rawQuery("SELECT _id FROM entities WHERE remote_id IN  ( " + remoteIds + " ) ", null);
      List<String> localIds = null;
      if (cursor.getCount() > 0) {
        localIds = new ArrayList<String>(cursor.getCount());
      }
      while (cursor.moveToNext()) {
        localIds.add(cursor.getString(index));
      }
      return localIds == null ? null : TextUtils.join(",", localIds);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Returns entities that have a remote id, have local edits (dirty = 'true') and were last
   * modified at or before time, oldest created first. time is compared as text, so it must use the
   * same format as the stored times. Returns null when none match.
   */
  public List<EntityRecord> getDirtyEntitiesModifiedBefore(String time) {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
    String decorator = "remote_id IS NOT NULL AND " +
            "dirty = 'true' AND " +
            "local_modification_time<='" + time + "'";
    Cursor cursor = null;
    try {
      cursor = database.query("entities", EffortProvider.Entities.ALL_COLUMNS, decorator, null, null, null, "local_creation_time");
      List<EntityRecord> unsyncedEntities = null;
      if (cursor.getCount() > 0)
        unsyncedEntities = new ArrayList<EntityRecord>(cursor.getCount());
      while (cursor.moveToNext()) {
        EntityRecord entity = new EntityRecord();
        entity.loadFromCursor(cursor, context);
        unsyncedEntities.add(entity);
      }
      return unsyncedEntities;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Trims each comma separated local id, skips blank ones and looks up its remote id on the given
   * SQLiteDatabase. An id without a remote id still takes a place, written as "null", so "3, ,4"
   * can give "501,null". Empty input returns null.
   */
  public String getRemoteIdsFromLocalIds(SQLiteDatabase database, String localIds) {
    if (TextUtils.isEmpty(localIds) || localIds == null)
      return null;
    String[] localIdsArray = localIds.split(",");
    int index = 0;
    ArrayList<String> remoteIds = new ArrayList<>();
    for (index = 0; index < localIdsArray.length; index++) {
      localIdsArray[index] = localIdsArray[index].trim();
      if (!TextUtils.isEmpty(localIdsArray[index])) {
        Long remoteId = lookupInstance.getRemoteIdByEntityId(Long.parseLong(localIdsArray[index]), database);
        remoteIds.add("" + remoteId);
      }
    }
    return TextUtils.join(",", remoteIds);
  }

  /**
   * Returns null when the id is absent or its remote_id is NULL.
   */
  public Long queryRemoteIdByLocalId(DatabaseWrapper database, Long localId) {
    Cursor cursor = null;
    try {
      cursor = database.rawQuery("SELECT remote_id FROM entities WHERE _id = " + localId, null);
      if (cursor.moveToNext() && !cursor.isNull(0))
        return cursor.getLong(0);
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return null;
  }

  /**
   * Deletes cleanup candidates from every entity spec unless a type 14 value in fields,
   * section_fields, entity_fields or entity_section_fields still points at them. Both reference
   * lists are removed before the delete, so a referenced entity is kept.
   */
  public void cleanupDeletedEntities() {
    List<Long> entityIds = getUnmappedEntityIds(TextUtils.join(",", EntitySpecDao.getInstance(context).getEntitySpecIds()));
    if (entityIds.isEmpty())
      return;
    entityIds.removeAll(getReferencedIdsFromFields());
    entityIds.removeAll(getReferencedIdsFromEntityFields());
    if (entityIds.isEmpty())
      return;
    String ids = TextUtils.join(",", entityIds);
    deleteEntitiesByIds(ids, "Clean up deleted and invisible entities.");
  }

  public Long getRemoteIdByLocalId(Long localId) {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
    return queryRemoteIdByLocalId(database, localId);
  }

  /**
   * Drops and recreates entity_group_view with one row per non-deleted entity that has a field in
   * fieldSpecIds. For each id N the view gets a column N holding that field's local_value and a
   * column N_name holding the list_identifier of the entity the value points at.
   * getGroupsByFields, getGroupEntityIds and buildEntityCategory read these columns, so the view
   * must be rebuilt before them whenever the field ids change.
   */
  public void createEntityGroupView(String fieldSpecIds, long entitySpecId) {
    try {
      String isvisibleClause = "";
      boolean isVisibility = EntityDao.lookupInstance.hasVisibleEntitiesForSpec(entitySpecId);
      if (isVisibility) {
        isvisibleClause = " AND ( e.visible = 'true')";
      }
      DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
      String[] fieldIds = fieldSpecIds.split(",");
      String dropClause = "DROP VIEW IF EXISTS entity_group_view";
      database.execSql(dropClause);
      String createClause = "CREATE VIEW entity_group_view AS SELECT f.local_entity_id AS _id ";
      StringBuilder orderClause = new StringBuilder();
      orderClause.append(" ORDER BY ");
      for (int i = 0; i < fieldIds.length; i++) {
        String groupId = "'" + fieldIds[i] + "'";
        String groupName = "'" + fieldIds[i] + "_name'";
        String name_clause1 = ", GROUP_CONCAT(CASE field_spec_id WHEN ";
        // The CASE takes a value only from the row of field N, and GROUP_CONCAT collapses the
        // entity's field rows into that one value.
        String name_clause2 = " THEN local_value ELSE NULL END) AS " + groupId;
        String name_clause3 = ",GROUP_CONCAT(CASE field_spec_id WHEN ";
        String name_clause4 = " THEN (SELECT ge.list_identifier FROM entities ge WHERE ge._id = local_value) ELSE NULL END) AS " + groupName;
        createClause = createClause + name_clause1 + fieldIds[i] + name_clause2 + name_clause3 + fieldIds[i] + name_clause4;
        orderClause.append("UPPER(");
        orderClause.append(groupName);
        orderClause.append("), ");
      }
      String viewName = ", e.list_identifier ";
      String fromClause = " FROM entity_fields f JOIN entities e ON e._id = f.local_entity_id WHERE field_spec_id IN (" + fieldSpecIds + ") AND e.deleted = 'false' " + isvisibleClause +
              " GROUP BY f.local_entity_id";
      String name = orderClause.append("UPPER(").append("e.list_identifier").append(")").toString();
      createClause = createClause + viewName + fromClause + name;
      database.execSql(createClause);
    } catch (Exception e) {
    }
  }

  /**
   * Same lookup as queryRemoteIdByLocalId, but on a raw SQLiteDatabase.
   */
  public Long getRemoteIdByEntityId(Long localId, SQLiteDatabase database) {
    String query = "SELECT remote_id FROM entities WHERE _id = " + localId;
    Cursor cursor = null;
    try {
      cursor = database.rawQuery(query, null);
      if (cursor.moveToNext() && !cursor.isNull(0)) {
        return cursor.getLong(0);
      }
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return null;
  }

  /**
   * Removes the entities' field rows and section field rows before the entity rows. entityIds is a
   * comma separated list placed inside IN (...). A log entry is written only when at least one
   * entity row is deleted. Its count and its From and To come from the input text, so "4,9,12"
   * logs count 3 from 4 to 12.
   */
  public synchronized void deleteEntitiesByIds(String entityIds, String entitiesDeletedReason) {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
    EntityFieldDao entityFieldDao = EntityFieldDao.getInstance(context);
    entityFieldDao.deleteEntityFieldsByEntityIds(entityIds);
    SectionFieldStore sectionFieldStore = SectionFieldStore.getInstance(context);
    sectionFieldStore.deleteEntityFields(entityIds);
    if (database.delete("entities", "_id IN (" + entityIds + ")", null) > 0) {
      List<String> ids = Arrays.asList(TextUtils.split(entityIds, ","));
      AppUtils.addLog(context, "Entities Deletion", null, null, entitiesDeletedReason + " Entities Count" + "(" + ids.size() + ")" + ", EntityIds From : " + ids.get(0) + " To : " + ids.get(ids.size() - 1));
    }
  }

  /**
   * Returns null, not an empty list, when no id matches.
   */
  public List<Long> queryRemoteIdsByLocalIds(DatabaseWrapper database, String localIds) {
    Cursor cursor = null;
    try {
      cursor = database.rawQuery("SELECT remote_id FROM entities WHERE _id IN(" + localIds + ")", null);
      ArrayList<Long> remoteIds = null;
      if (cursor.getCount() > 0)
        remoteIds = new ArrayList<>(cursor.getCount());
      while (cursor.moveToNext())
        remoteIds.add(cursor.getLong(0));
      return remoteIds;
    } finally {
      if (cursor != null)
        cursor.close();
    }
  }

  public boolean existsEntity(long localId) {
    DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
    return existsEntityById(localId, db);
  }

  public List<Long> getRemoteIdsForLocalIds(String localIds) {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
    return queryRemoteIdsByLocalIds(database, localIds);
  }

  /**
   * COUNT always returns one row, so the result of moveToNext does not need checking.
   */
  public boolean existsEntityById(long localId, DatabaseWrapper db) {
    Cursor cursor = null;
    try {
      cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM entities WHERE _id = " + localId, null);
      cursor.moveToNext();
      return cursor.getLong(0) > 0;
    } finally {
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * Returns null when no id matches, because queryRemoteIdsByLocalIds returns null in that case.
   */
  public String getRemoteIdsAsString(String localIds) {
    List<Long> remoteIds = getRemoteIdsForLocalIds(localIds);
    return remoteIds == null ? null : TextUtils.join(",", remoteIds);
  }

  public boolean existsRemoteId(long remoteId, DatabaseWrapper db) {
    Cursor cursor = null;
    try {
      cursor = db.rawQuery("SELECT COUNT(remote_id) AS count FROM entities WHERE remote_id = " + remoteId, null);
      cursor.moveToNext();
      return cursor.getLong(0) > 0;
    } finally {
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * Finds entities whose fields listed by StockFilterDao for the spec hold a number equal to 0
   * when isZero is set, or above 0 otherwise. An entity that matches through several fields
   * appears once per matching field. The ids are joined by commas; the result is empty when none
   * match.
   */
  public String getEntityIdsByRemoteValueComparison(boolean isZero, Long entitySpecId) {

    String connector = isZero ? " = " : " > ";
    DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
    ArrayList<String> localEntityIds = new ArrayList<>();
    StockFilterDao stockFilterDao = StockFilterDao.getInstance(context);
    Cursor cursor = null;
    try {
      String query = "SELECT e._id FROM entities e" +
              "  JOIN entity_fields ef" +
              "  ON e._id =  ef.local_entity_id" +
              " WHERE  ef.field_spec_id IN (" + stockFilterDao.getFieldSpecIds(entitySpecId) + ")" +
              " AND CAST (ef.remote_value as REAL )" +
              connector + "0";
      cursor = database.rawQuery(query, null);
      while (cursor.moveToNext())
        localEntityIds.add(cursor.getString(0));
      return TextUtils.join(",", localEntityIds);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * True when at least one entity of the spec has visible = 'true'. The queries in this class then
   * add the visible filter; otherwise they list every non-deleted entity of the spec.
   */
  public boolean hasVisibleEntitiesForSpec(Long entitySpecId) {
    DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
    return hasVisibleEntities(entitySpecId, db);
  }

  /**
   * Keeps the non-deleted ids from the comma separated list and joins them with commas.
   * group_concat returns a row even when nothing matches, so no match gives null; "" is returned
   * only if no row comes back.
   */
  public String getNonDeletedIdsAsString(String ids) {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
    String entityIds = "SELECT DISTINCT group_concat(_id) FROM entities WHERE deleted = 'false' AND _id IN( " + ids + ")";
    Cursor cursor = null;
    try {
      cursor = database.rawQuery(entityIds, null);
      if (cursor.moveToNext())
        return cursor.getString(0);
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return "";
  }

  public boolean hasVisibleEntities(Long entitySpecId, DatabaseWrapper db) {
    Cursor cursor = null;
    try {
      cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM entities WHERE entity_spec_id = " + entitySpecId + " AND visible = 'true'", null);
      cursor.moveToNext();
      return cursor.getLong(0) > 0;
    } finally {
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * Collects the non-empty local values of type 14 fields in fields and section_fields. UNION
   * removes duplicates across both tables. Each value is parsed as a long, so these fields must
   * hold ids only.
   */
  public List<Long> getReferencedIdsFromFields() {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
    List<Long> referencedIds = new ArrayList<Long>();
    Cursor cursor = null;
    try {
      cursor = database.rawQuery("SELECT DISTINCT local_value" +
              " FROM fields f JOIN field_specs fs" +
              " ON fs._id = f.field_spec_id" +
              " WHERE f.local_value IS NOT NULL AND f.local_value != ''" +
              " AND fs.type = 14" +
              " UNION " +
              "SELECT DISTINCT local_value" +
              " FROM section_fields sf" +
              " JOIN section_field_specs sfs" +
              " ON sfs._id = sf.field_spec_id" +
              " WHERE sf.local_value IS NOT NULL AND sf.local_value != ''" +
              " AND sfs.type = 14", null);
      while (cursor.moveToNext()) {
        if (cursor.getString(0) != null)
          referencedIds.add(Long.parseLong(cursor.getString(0)));
      }
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return referencedIds;
  }

  /**
   * Keeps the given ids that belong to the spec and are not deleted, and also requires them to be
   * visible when the spec has any visible entity. A null list returns null.
   */
  public List<Long> filterVisibleEntityIds(List<Long> ids, String entitySpecId) {
    if (ids == null) {
      return null;
    }
    String idsToString = TextUtils.join(",", ids);
    boolean isVisible = lookupInstance.hasVisibleEntitiesForSpec(Long.valueOf(entitySpecId));
    String visibleClause = "";
    if (isVisible)
      visibleClause = " AND (visible = 'true')";
    DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
    Cursor cursor = null;
    List<Long> visibleIds = new ArrayList<>();
    try {
      cursor = database.rawQuery("SELECT _id FROM entities WHERE "
              + "entity_spec_id = " + entitySpecId + " AND _id IN (" + idsToString + ") AND "
              + "deleted = 'false'" + visibleClause, null);
      while (cursor.moveToNext())
        visibleIds.add(cursor.getLong(0));
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return visibleIds;
  }

  /**
   * A missing row, a NULL flag or any exception gives false.
   */
  public boolean isDirtyEntity(Long localId) {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
    Cursor cursor = null;
    try {
      cursor = database.rawQuery("SELECT dirty FROM entities WHERE _id = " + localId, null);
      if (cursor.moveToNext() && !cursor.isNull(0))
        return Boolean.parseBoolean(cursor.getString(0));
      else
        return false;
    } catch (Exception e) {
      return false;
    } finally {
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * Returns entities never sent (no remote id) that were created at or before time, oldest first,
   * or null when none match.
   */
  public List<EntityRecord> getUnsyncedEntitiesCreatedBefore(String time) {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
    Cursor cursor = null;
    List<EntityRecord> unsyncedEntities = null;
    String where = "remote_id IS NULL AND local_creation_time <= '" + time + "'";
    try {
      cursor = database.query("entities", EffortProvider.Entities.ALL_COLUMNS, where, null, null, null, "local_creation_time");
      if (cursor.getCount() > 0) {
        unsyncedEntities = new ArrayList<EntityRecord>(cursor.getCount());
      }
      while (cursor.moveToNext()) {
        EntityRecord entity = new EntityRecord();
        entity.loadFromCursor(cursor, context);
        unsyncedEntities.add(entity);
      }
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return unsyncedEntities;
  }

  /**
   * Expects a query from buildFilterQuery, whose rows come from alias e0. It appends AND or WHERE
   * depending on whether " WHERE " already appears, in any case, then returns true when the entity
   * is not in the result. For a query that already has WHERE and id 17, it appends " AND
   * e0.local_entity_id = 17".
   */
  public boolean isEntityAbsentFromQuery(String query, long localId) {
    DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
    Cursor cursor = null;
    try {
      if (query.toUpperCase().contains(" WHERE ")) {
        query += " AND e0.local_entity_id = " + localId;
      } else {
        query += " WHERE e0.local_entity_id = " + localId;
      }
      cursor = db.rawQuery(query, null);
      return cursor.getCount() == 0;
    } finally {
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * Matches the spec by its exact title 'Anniversary Types' and returns DTOs that hold only the
   * entity id.
   */
  public ArrayList<AnniversaryDto> getAnniversaryTypeEntities() {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
    ArrayList<AnniversaryDto> anniversarys = new ArrayList<>();
    Cursor cursor = null;
    try {
      String query =
              "SELECT entities._id " +
                      "FROM entities " +
                      "JOIN entity_specs " +
                      "ON entities.entity_spec_id = entity_specs._id " +
                      "WHERE entity_specs.title = 'Anniversary Types' AND " +
                      "entities.deleted= 'false'";
      cursor = database.rawQuery(query, null);
      while (cursor.moveToNext()) {
        AnniversaryDto anniversaryDto = new AnniversaryDto();
        String entityId = cursor.getString(0);
        anniversaryDto.setEntityId(Long.parseLong(entityId));
        anniversarys.add(anniversaryDto);
      }
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return anniversarys;
  }

  /**
   * Loads every id of the spec, with the visibility filter and without excluding deleted rows, and
   * scans them. Returns false when the spec has no entities.
   */
  public boolean isEntityInSpec(long entitySpecId, long entityId) {
    List<Long> ids = getEntityIdsForSpec(entitySpecId);
    if (ids == null || ids.size() <= 0)
      return false;
    for (Long id : ids) {
      if (AppUtils.areEqual(id, entityId))
        return true;
    }
    return false;
  }

  /**
   * Counterpart of getReferencedIdsFromFields for values held in entity_fields and
   * entity_section_fields.
   */
  public List<Long> getReferencedIdsFromEntityFields() {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
    List<Long> referencedIds = new ArrayList<Long>();
    String query = "SELECT DISTINCT f.local_value FROM entity_fields f JOIN entity_field_specs fs ON f.field_spec_id = fs._id WHERE fs.type = 14 AND f.local_value IS NOT NULL UNION " + " SELECT DISTINCT local_value FROM entity_section_fields sf JOIN entity_section_field_specs sfs ON sf.section_field_spec_id = sfs._id WHERE sfs.type = 14 AND sf.local_value IS NOT NULL";
    Cursor cursor = null;
    try {
      cursor = database.rawQuery(query, null);
      while (cursor.moveToNext()) {
        if (cursor.getString(0) != null)
          referencedIds.add(Long.parseLong(cursor.getString(0)));
      }
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return referencedIds;
  }

  /**
   * Checks only the id and the spec, so deleted or hidden rows still count.
   */
  public boolean hasEntityOfSpec(Long entitySpecId, Long localId) {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
    Cursor cursor = null;
    try {
      cursor = database.rawQuery("SELECT COUNT(_id) AS COUNT " +
              " FROM entities" +
              " WHERE _id = " + localId +
              " AND entity_spec_id = " + entitySpecId, null);
      if (cursor.moveToNext())
        if (cursor.getInt(0) > 0)
          return true;
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return false;
  }

  /**
   * Returns the ids of the spec's non-deleted entities ordered by remote_id, with the visible
   * filter when the spec has any visible entity, or null when there are none.
   */
  public List<Long> getNonDeletedEntityIdsBySpec(long entitySpecId) {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
    String query = "entity_spec_id = ?" + " AND deleted = ?";
    boolean isVisible = lookupInstance.hasVisibleEntitiesForSpec(entitySpecId);
    if (isVisible) {
      query = query + " AND (entities.visible = 'true')";
    }
    Cursor cursor = null;
    List<Long> entityIds = null;
    try {
      cursor = database.query("entities", new String[]{"_id"},
              query, new String[]{
                      String.valueOf(entitySpecId),
                      "false"
              }, null, null, "remote_id");
      if (cursor.getCount() > 0)
        entityIds = new ArrayList<Long>(cursor.getCount());
      while (cursor.moveToNext()) {
        entityIds.add(cursor.getLong(0));
      }
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return entityIds;
  }

  /**
   * Precondition: the entity must exist, since moveToNext is not checked, unlike
   * getListIdentifierById.
   */
  public String getListIdentifierOfEntity(long localId) {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
    String query = "SELECT list_identifier FROM entities WHERE _id = " + localId;
    Cursor cursor = null;
    try {
      cursor = database.rawQuery(query, null);
      cursor.moveToNext();
      return cursor.getString(0);
    } finally {
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * Like getNonDeletedEntityIdsBySpec, but deleted rows are included; returns null when there are
   * none.
   */
  public List<Long> getEntityIdsForSpec(long entitySpecId) {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
    String query = "entity_spec_id = " + entitySpecId;
    boolean isVisible = lookupInstance.hasVisibleEntitiesForSpec(entitySpecId);
    if (isVisible) {
      query = query + " AND (entities.visible = 'true')";
    }
    Cursor cursor = null;
    List<Long> entityIds = null;
    try {
      cursor = database.query("entities", new String[]{"_id"},
              query, null, null, null, "remote_id");
      if (cursor.getCount() > 0)
        entityIds = new ArrayList<Long>(cursor.getCount());
      while (cursor.moveToNext()) {
        entityIds.add(cursor.getLong(0));
      }
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return entityIds;
  }

  /**
   * Saves without a sync time, so a row's modification time never blocks the update.
   */
  public synchronized int saveEntity(EntityRecord entity) {
    DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
    return saveEntityRecord(entity, db, null);
  }

  /**
   * Lists the distinct non-NULL values of column fieldSpecId in entity_group_view, with each
   * value's list identifier as its name; the category name is the field spec label. The view must
   * already hold that column.
   */
  public EntityCategory buildEntityCategory(String fieldSpecId) {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
    EntityCategory category = new EntityCategory();
    category.setCategoryName(filterStore.getLabel(Long.parseLong(fieldSpecId)));
    category.setCategoryId(fieldSpecId);
    ArrayList<String> items = new ArrayList<>();
    ArrayList<String> itemNames = new ArrayList<>();
    String query =
            "SELECT Distinct (\"" + fieldSpecId + "\" ) " +
                    "FROM " + "entity_group_view";
    Cursor cursor = database.rawQuery(query, null);
    while (cursor.moveToNext()) {
      String listItem = cursor.getString(0);
      if (listItem == null)
        continue;
      items.add(listItem);
      String listName = getListIdentifierById(Long.parseLong(listItem));
      itemNames.add(listName);
    }
    category.setItemIds(items);
    category.setItemNames(itemNames);
    if (cursor != null) {
      cursor.close();
    }
    return category;
  }

  /**
   * Sets the creation and modification times to now, sets the remote creation time to the local
   * one when it is missing, and tries an insert that ignores conflicts. A new row returns 1 when
   * the entity had no local id or received that id. Otherwise the existing row is updated by _id,
   * or else by remote_id, keeping its stored local creation time. With a sync time, only rows last
   * modified before it are updated, so newer local edits stay and 0 is returned. If neither id
   * matches, 1 is returned without writing.
   */
  public synchronized int saveEntityRecord(EntityRecord entity, DatabaseWrapper database, String entityListSyncTime) {
    String setSyncTimeClause = "";
    if (!TextUtils.isEmpty(entityListSyncTime)) {
      setSyncTimeClause = " AND local_modification_time < '" + entityListSyncTime + "'";
    }
    Date date = new Date();
    entity.setLocalCreationTime(date);
    if (entity.getRemoteCreationTime() == null) {
      entity.setRemoteCreationTime(entity.getLocalCreationTime());
    }
    entity.setLocalModificationTime(date);
    // insertWithOnConflict returns -1 when CONFLICT_IGNORE skips the row, which sends control to
    // the update path.
    long entityId = database.insertWithOnConflict("entities", null, entity.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
    if (entityId != -1 && (entity.getLocalId() == null || AppUtils.areEqual(entity.getLocalId(), entityId))) {
      return 1;
    } else {
      if (entity.getLocalId() != null && existsEntityById(entity.getLocalId(), database)) {
        entity.setLocalModificationTime(new Date());
        entity.setLocalCreationTime(getLocalCreationTimeById(entity.getLocalId()));
        if (entity.getRemoteCreationTime() == null) {
          entity.setRemoteCreationTime(entity.getLocalCreationTime());
        }
        return database.update("entities", entity.toContentValues(null), "_id = " + entity.getLocalId() + setSyncTimeClause, null);
      }
      if (entity.getRemoteId() != null && existsRemoteId(entity.getRemoteId(), database)) {
        entity.setLocalModificationTime(new Date());
        entity.setLocalCreationTime(getLocalCreationTimeByRemoteId(entity.getRemoteId()));
        if (entity.getRemoteCreationTime() == null) {
          entity.setRemoteCreationTime(entity.getLocalCreationTime());
        }
        return database.update("entities", entity.toContentValues(null), "remote_id = " + entity.getRemoteId() + setSyncTimeClause, null);
      } else {
        return 1;
      }
    }
  }

  /**
   * Returns null when the row or the flag is missing; otherwise parses the stored 'true' or
   * 'false' text.
   */
  public Boolean getCustomerFilterChecked(Long localId) {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
    Cursor cursor = null;
    try {
      cursor = database.rawQuery("SELECT customer_list_filter_checked FROM entities WHERE _id = " + localId, null);
      if (cursor.moveToNext() && !cursor.isNull(0))
        return Boolean.parseBoolean(cursor.getString(0));
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return null;
  }

  public synchronized int saveEntity(EntityRecord entity, String entityListSyncTime) {
    DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
    return saveEntityRecord(entity, db, entityListSyncTime);
  }

  /**
   * Picks entities that are not dirty and not tree_dirty and are deleted, invisible, or last
   * modified before the cutoff within the given specs. Rows with pending local changes are never
   * candidates.
   */
  public List<Long> getUnmappedEntityIds(String entitySpecIds) {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
    // The cutoff comes from the "unmappedCleanupTime" hour setting, with 24 passed as its default.
    String accountLastWriteTimeStr = AppUtils.getTimeBeforeHours(SettingsStore.getInstance(context).getInt("unmappedCleanupTime", 24));
    String selection =
            "(" +
                    "deleted = 'true'" +
                    " OR visible = 'false'" +
                    " OR (local_modification_time < '" + accountLastWriteTimeStr + "'" +
                    " AND entity_spec_id IN ( " + entitySpecIds + "))" +
                    ") AND (dirty IS NULL OR " +
                    "dirty = 'false') " +
                    "AND (tree_dirty IS NULL OR " +
                    "tree_dirty = 'false') ";
    String[] projection = new String[]{
            "_id"
    };
    Cursor cursor = null;
    List<Long> recordIds = new ArrayList<>();
    try {
      cursor = database.query("entities", projection, selection, null, null, null, null);
      while (cursor.moveToNext()) {
        recordIds.add(cursor.getLong(0));
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return recordIds;
  }

  /**
   * Matches on remote_id; the flag is stored as the text "true" or "false".
   */
  public synchronized void setSelectedTag(Long remoteId, boolean selectedTag) {
    DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
    ContentValues values = new ContentValues();
    values.put("selected_tag", String.valueOf(selectedTag));
    String where = "remote_id = " + remoteId;
    db.update("entities", values, where, null);
  }

  public synchronized void setCustomerFilterChecked(Long localId, boolean checked) {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
    ContentValues contentValues = new ContentValues();
    contentValues.put("customer_list_filter_checked", String.valueOf(checked));
    database.update("entities", contentValues, "_id = " + localId, null);
  }

  /**
   * Returns ids of entities whose type 15 field, among the given spec's field specs, has
   * remote_value equal to parentId, or different from it when negate is set. An entity with
   * several such fields can appear more than once. The ids are joined by commas; the result is
   * empty when none match.
   */
  public String getEntityIdsByLinkedValue(long entitySpecId, long parentId, boolean negate) {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
    ArrayList<String> entityIds = new ArrayList<>();
    Cursor cursor = null;
    String dynamicEntity = negate ? " != " : " = ";
    try {
      String query = "SELECT e._id FROM entities e " +
              " JOIN entity_fields ef " +
              " ON e._id =  ef.local_entity_id" +
              " JOIN entity_field_specs efs " +
              " ON  efs._id =  ef.field_spec_id" +
              " AND  efs.entity_spec_id = " + entitySpecId +
              " AND  efs.type = 15" +
              " WHERE  ef.remote_value" +
              dynamicEntity + parentId;
      cursor = database.rawQuery(query, null);
      while (cursor.moveToNext())
        entityIds.add(cursor.getString(0));
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return TextUtils.join(",", entityIds);
  }

  /**
   * Resets every flag that has been set and leaves NULL rows untouched.
   */
  public synchronized void clearCustomerFilterChecked() {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
    ContentValues contentValues = new ContentValues();
    contentValues.put("customer_list_filter_checked", String.valueOf(false));
    String wherequery = "customer_list_filter_checked IS NOT NULL ";
    database.update("entities", contentValues, wherequery, null);
  }

  /**
   * Returns all non-deleted entities of the primary spec ordered by remote_id, or an empty list
   * when no primary spec is set.
   */
  public ArrayList<EntityRecord> getEntitiesForPrimarySpec() {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
    EntitySpecDao entitySpecDao = EntitySpecDao.getInstance(context);
    ArrayList<EntityRecord> entities = new ArrayList<>();
    Long entitySpecId = entitySpecDao.getPrimarySpecId();
    if (entitySpecId == null)
      return entities;
    String visibleClause = "";
    boolean isVisibility = lookupInstance.hasVisibleEntitiesForSpec(entitySpecId);
    if (isVisibility) {
      visibleClause = " AND (entities.visible = 'true')";
    }
    Cursor cursor = null;
    try {
      cursor = database.query("entities", EffortProvider.Entities.ALL_COLUMNS,
              "entity_spec_id = " + entitySpecId + " AND " +
                      "deleted = 'false'" + visibleClause, null, null, null, "remote_id");
      while (cursor.moveToNext()) {
        EntityRecord entity = new EntityRecord();
        entity.loadFromCursor(cursor, context);
        entities.add(entity);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return entities;
  }

  /**
   * entityIds are remote ids, because the update matches on remote_id.
   */
  public synchronized void markEntitiesVisible(List<Long> entityIds) {
    DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
    if (entityIds == null || entityIds.isEmpty())
      return;
    markEntitiesVisibleWith(entityIds, db);
  }

  /**
   * Same as getEntitiesForPrimarySpec, but for the secondary spec.
   */
  public ArrayList<EntityRecord> getEntitiesForSecondarySpec() {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
    EntitySpecDao entitySpecDao = EntitySpecDao.getInstance(context);
    ArrayList<EntityRecord> entities = new ArrayList<>();
    Long entitySpecId = entitySpecDao.getSecondarySpecId();
    if (entitySpecId == null)
      return entities;
    String visibleClause = "";
    boolean isVisibility = lookupInstance.hasVisibleEntitiesForSpec(entitySpecId);
    if (isVisibility) {
      visibleClause = " AND (entities.visible = 'true')";
    }
    Cursor cursor = null;
    try {
      cursor = database.query("entities", EffortProvider.Entities.ALL_COLUMNS,
              "entity_spec_id = " + entitySpecId + " AND " +
                      "deleted = 'false'" + visibleClause, null, null, null, "remote_id");
      while (cursor.moveToNext()) {
        EntityRecord entity = new EntityRecord();
        entity.loadFromCursor(cursor, context);
        entities.add(entity);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return entities;
  }

  /**
   * For example, remote ids 5 and 8 give UPDATE entities SET visible = 'true' WHERE remote_id IN
   * (5,8).
   */
  public synchronized void markEntitiesVisibleWith(List<Long> entityIds, DatabaseWrapper db) {
    if (entityIds == null || entityIds.isEmpty())
      return;
    String entitiesToString = "(" + TextUtils.join(",", entityIds) + ")";
    db.execSql("UPDATE entities SET visible = 'true' WHERE remote_id IN " + entitiesToString);
  }

  /**
   * Same query, for the spec that EntitySpecDao reports for purpose 4.
   */
  public ArrayList<EntityRecord> getEntitiesForPurposeFour() {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
    EntitySpecDao entitySpecDao = EntitySpecDao.getInstance(context);
    ArrayList<EntityRecord> entities = new ArrayList<>();
    Long entitySpecId = entitySpecDao.getSpecIdByPurpose(4);
    String visibleClause = "";
    boolean isVisibility = lookupInstance.hasVisibleEntitiesForSpec(entitySpecId);
    if (isVisibility) {
      visibleClause = " AND (entities.visible = 'true')";
    }
    Cursor cursor = null;
    try {
      cursor = database.query("entities", EffortProvider.Entities.ALL_COLUMNS,
              "entity_spec_id = " + entitySpecId + " AND " +
                      "deleted = 'false'" + visibleClause, null, null, null, "remote_id");
      while (cursor.moveToNext()) {
        EntityRecord entity = new EntityRecord();
        entity.loadFromCursor(cursor, context);
        entities.add(entity);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return entities;
  }

  /**
   * entityIds are remote ids; deleted is written as the text 'true' or 'false'.
   */
  public synchronized void setEntitiesDeleted(List<Long> entityIds, boolean deleted) {
    DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
    setEntitiesDeletedWith(entityIds, deleted, db);
  }

  /**
   * Applies no visibility filter, and sorts list_identifier case-sensitively, unlike the UPPER
   * ordering used elsewhere.
   */
  public List<EntityRecord> getEntitiesBySpec(long entitySpecId) {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

    List<EntityRecord> entities = new ArrayList<>();
    Cursor cursor = null;
    try {
      String query = "SELECT * FROM entities WHERE " +
              "entities.deleted = 'false' AND " +
              "entities.entity_spec_id" +
              " = " + entitySpecId +
              " AND deleted = 'false'" +
              " ORDER BY entities.list_identifier";
      cursor = database.rawQuery(query, null);

      while (cursor.moveToNext()) {
        EntityRecord entity = new EntityRecord();
        entity.loadFromCursor(cursor, context);
        entities.add(entity);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return entities;
  }

  public synchronized void setEntitiesDeletedWith(List<Long> entityIds, boolean deleted, DatabaseWrapper db) {
    if (entityIds == null || entityIds.size() == 0)
      return;
    String entitiesToString = TextUtils.join(",", entityIds);
    db.execSql("UPDATE entities SET deleted = '" + deleted + "'" +
            " WHERE remote_id IN" + " (" + entitiesToString + ")");
  }

  /**
   * Pairs the "-" separated values with the comma separated field ids by position: "101-205" with
   * "12,15" gives WHERE "12" = '101' AND "15" = '205'. The key must have at least as many parts as
   * there are field ids.
   */
  public ArrayList<String> getGroupEntityIds(String groups, String fieldSpecIds) {
    DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
    ArrayList<String> groupItems = new ArrayList<>();
    String groupValues[] = groups.split("-");
    String filedIds[] = fieldSpecIds.split(",");
    String query = "SELECT _id FROM entity_group_view WHERE ";
    for (int i = 0; i < filedIds.length; i++) {
      query += "\"" + filedIds[i] + "\" = '" + groupValues[i] + "'";
      if (i != filedIds.length - 1)
        query += " AND ";
    }
    Cursor cursor = database.rawQuery(query, null);
    while (cursor.moveToNext())
      groupItems.add(cursor.getString(0));
    if (cursor != null)
      cursor.close();
    return groupItems;
  }

  /**
   * Acts only when the spec uses visibility, and then clears favorite on the spec's invisible
   * entities.
   */
  public synchronized void clearFavoritesForHiddenSpec(long entitySpecId) {
    boolean visible = EntityDao.lookupInstance.hasVisibleEntitiesForSpec(entitySpecId);
    DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
    if (visible) {
      String query = "UPDATE entities SET favorite = 'false'" +
              " WHERE entity_spec_id = " + entitySpecId +
              " AND (entities.visible = 'false')";
      db.execSql(query);
    }
  }

  /**
   * Splits a "-" key from getGroupsByFields and joins each id's list identifier with "-" in the
   * same order. For example, "101-205" becomes "A-B" when those are the two identifiers.
   */
  public String getListIdentifiersJoined(String entityIds) {
    StringBuilder listIdentifiers = new StringBuilder();
    String[] entityIdArray = entityIds.split("-");
    for (int i = 0; i < entityIdArray.length; i++) {
      listIdentifiers.append(getListIdentifierById(Long.parseLong(entityIdArray[i])));
      if (i != entityIdArray.length - 1) {
        listIdentifiers.append("-");
      }
    }
    return listIdentifiers.toString();
  }

  /**
   * Marks the given remote ids both invisible and deleted.
   */
  public synchronized void hideEntities(List<Long> entityIds) {
    if (entityIds == null || entityIds.isEmpty())
      return;
    DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
    hideEntitiesWith(entityIds, db);
  }

  /**
   * Returns, without running it, the grouping SELECT that createEntityGroupView puts in its view,
   * using group_id_N and group_name_N aliases and adding a deleted column. Deleted rows are not
   * filtered out here.
   */
  public String buildGroupedEntityQuery(String fieldSpecIds, long entitySpecId) {
    String isvisibleClause = "";
    boolean isVisibility = EntityDao.lookupInstance.hasVisibleEntitiesForSpec(entitySpecId);
    if (isVisibility) {
      isvisibleClause = " AND ( e.visible = 'true')";
    }

    String[] fieldIdArray = fieldSpecIds.split(",");
    StringBuilder orderClause = new StringBuilder();
    orderClause.append(" ORDER BY ");
    String entityGroupViewClause = "SELECT f.local_entity_id AS _id ";
    for (int i = 0; i < fieldIdArray.length; i++) {
      String groupIdAlias = "group_id_" + fieldIdArray[i];
      String groupNameAlias = "group_name_" + fieldIdArray[i];
      String selectColumnBase = ", GROUP_CONCAT(CASE field_spec_id WHEN ";
      String selectColumn = selectColumnBase + fieldIdArray[i] + " THEN " +
              "local_value ELSE NULL END) AS " + groupIdAlias;
      String selectNameColumnBase = "," + "GROUP_CONCAT(CASE field_spec_id WHEN ";
      String selectNameColumn = selectNameColumnBase + fieldIdArray[i] +
              " THEN (SELECT ge.list_identifier FROM " +
              "entities ge WHERE ge._id = " +
              "local_value) ELSE NULL END) AS " + groupNameAlias;
      entityGroupViewClause += selectColumn + selectNameColumn;
      orderClause.append("UPPER(");
      orderClause.append(groupNameAlias);
      orderClause.append("), ");
    }
    entityGroupViewClause += ", list_identifier, deleted ";
    String fromClause = "FROM entity_fields f" +
            " JOIN entities e ON e." +
            "_id = f." +
            "local_entity_id" +
            " WHERE field_spec_id" +
            " IN (" + fieldSpecIds +
            ") " + isvisibleClause +
            " GROUP BY f.local_entity_id";
    String matchClause = orderClause.append("UPPER(").append("e.list_identifier").append(")").toString();
    entityGroupViewClause += fromClause + matchClause;
    return entityGroupViewClause;
  }

  public synchronized void hideEntitiesWith(List<Long> entityIds, DatabaseWrapper db) {
    if (entityIds == null || entityIds.isEmpty())
      return;
    String entitiesToString = "(" + TextUtils.join(",", entityIds) + ")";
    // For example, remote ids 5 and 8 give WHERE remote_id IN (5,8), which sets both flags
    // together.
    db.execSql("UPDATE entities SET visible = 'false' , deleted = 'true'" +
            " WHERE remote_id IN " + entitiesToString);
  }

  /**
   * This method and the one-line methods after it forward to the lookups above under other names.
   */
  public EntityRecord getEntity(long entityId) {
    return getEntityRecordById(entityId);
  }

  public EntityRecord getListItem(long entityId) {
    return getEntityRecordById(entityId);
  }

  public EntityRecord findEntityRecordById(Long entityId) {
    return getEntityRecordById(entityId);
  }

  public EntityRecord findEntityRecord(DatabaseWrapper db, Long entityId) {
    return queryEntityRecordById(db, entityId);
  }

  public int saveRecord(EntityRecord entity, DatabaseWrapper database, String entityListSyncTime) {
    return saveEntityRecord(entity, database, entityListSyncTime);
  }

  public String getEntityName(long entityId) {
    return getListIdentifierById(entityId);
  }

  public String getName(long entityId) {
    return getListIdentifierById(entityId);
  }

  public String getDisplayName(long entityId) {
    return getListIdentifierById(entityId);
  }

  public String getValueName(long entityId) {
    return getListIdentifierById(entityId);
  }

  /**
   * The list identifiers of the comma separated entity ids, in the order given; blank ids are
   * skipped.
   */
  public List<String> getNames(String entityIds) {
    List<String> names = new ArrayList<>();
    if (!TextUtils.isEmpty(entityIds)) {
      for (String entityId : entityIds.split(",")) {
        if (!TextUtils.isEmpty(entityId.trim())) {
          // An id with no entity row adds null, which keeps positions aligned with the input.
          names.add(getListIdentifierById(Long.parseLong(entityId.trim())));
        }
      }
    }
    return names;
  }

  public List<String> getValueNames(String entityIds) {
    return getNames(entityIds);
  }

  /**
   * The names are joined with ", ".
   */
  public String getJoinedNames(String entityIds) {
    return TextUtils.join(", ", getNames(entityIds));
  }

  public boolean containsEntity(long entitySpecId, long entityId) {
    return isEntityInSpec(entitySpecId, entityId);
  }

  public boolean entityExists(long entitySpecId, long entityId) {
    return hasEntityOfSpec(entitySpecId, entityId);
  }

  public List<Long> filterEntityIds(List<Long> ids, String entitySpecId) {
    return filterVisibleEntityIds(ids, entitySpecId);
  }

  public List<Long> getEntityIds(String query) {
    return getIdsByQuery(query);
  }

  public List<Long> getEntityIdsBySpecId(long entitySpecId) {
    return getNonDeletedEntityIdsBySpec(entitySpecId);
  }

  public boolean isEntityFilteredOut(String query, long entityId) {
    return isEntityAbsentFromQuery(query, entityId);
  }

  public boolean isExcludedByFilter(String query, long entityId) {
    return isEntityAbsentFromQuery(query, entityId);
  }

  public EntityRecord getEntityById(long entityId) {
    return getEntityRecordById(entityId);
  }

  public EntityRecord getEntityRecord(long entityId) {
    return getEntityRecordById(entityId);
  }

  public String getEntityDisplayName(long entityId) {
    return getListIdentifierById(entityId);
  }

  public String getEntityTitle(Long entityId) {
    return getListIdentifierById(entityId);
  }

  public String getNameById(Long entityId) {
    return getListIdentifierById(entityId);
  }

  public String getNameByLocalId(long entityId) {
    return getListIdentifierById(entityId);
  }

  public String getLeaveTypeName(Long entityId) {
    return getListIdentifierById(entityId);
  }

  public String getNameByRemoteId(long remoteId) {
    return getListIdentifierByRemoteId(remoteId);
  }

  public Long getEntityRemoteId(long entityId) {
    return getRemoteIdByLocalId(entityId);
  }

  public Long getRemoteIdOf(long entityId) {
    return getRemoteIdByLocalId(entityId);
  }

  public Long getIdByRemoteId(Long remoteId) {
    return findLocalIdByRemoteId(remoteId);
  }

  public Long getLocalId(long remoteId) {
    return findLocalIdByRemoteId(remoteId);
  }

  public Long getLocalIdByRemoteId(long remoteId) {
    return findLocalIdByRemoteId(remoteId);
  }

  /**
   * Returns the local entity id for a remote id, the same as getLocalIdByRemoteId.
   */
  public Long getCustomerTypeIdOf(long remoteId) {
    return findLocalIdByRemoteId(remoteId);
  }

  /**
   * Returns the entity's spec id; the entity must exist.
   */
  public long getFormSpecIdForEntity(Long entityId) {
    return getEntitySpecIdById(entityId);
  }

  public String getRemoteIdsByLocalIds(SQLiteDatabase database, String localIds) {
    return getRemoteIdsFromLocalIds(database, localIds);
  }

  /**
   * Converts comma separated remote ids to local ids through getLocalIdsFromRemoteIds.
   */
  public String resolveLocalIds(SQLiteDatabase database, String remoteIds) {
    return getLocalIdsFromRemoteIds(remoteIds);
  }

  /**
   * Returns the non-deleted subset of the given ids, or null when none match.
   */
  public String normalizeIds(String ids) {
    return getNonDeletedIdsAsString(ids);
  }

  /**
   * True means the visible filter applies to the spec.
   */
  public boolean shouldFilterHidden(Long entitySpecId) {
    return hasVisibleEntitiesForSpec(entitySpecId);
  }

  /**
   * Expects a "-" separated id key, not a comma separated list.
   */
  public String resolveEntityName(String entityIds) {
    return getListIdentifiersJoined(entityIds);
  }
}
