package com.litesuits.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.litesuits.orm.db.assit.QueryBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Small working replacement for the android-lite-orm library over SQLiteDatabase. A class maps to
 * a table named after its simple name, one column per non-static field (String, int, long,
 * float, double, boolean; boolean stored as 0/1); a field named "id" is the
 * INTEGER PRIMARY KEY AUTOINCREMENT. The table is created on the first save. Methods are
 * synchronized: saves come from a background thread, queries from the UI thread.
 */
public class LiteOrm {

    private static final Map<String, LiteOrm> INSTANCES = new HashMap<>();

    private final SQLiteDatabase db;

    private LiteOrm(Context context, String dbName) {
        db = context.getApplicationContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
    }

    /** The one instance for the database file dbName (created in the app's database folder). */
    public static synchronized LiteOrm newSingleInstance(Context context, String dbName) {
        LiteOrm orm = INSTANCES.get(dbName);
        if (orm == null) {
            orm = new LiteOrm(context, dbName);
            INSTANCES.put(dbName, orm);
        }
        return orm;
    }

    /** Inserts the bean (creating its table if needed), sets the new row id on its "id" field and returns it. */
    public synchronized long save(Object bean) {
        Class<?> type = bean.getClass();
        List<Field> fields = columns(type);
        StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(type.getSimpleName()).append(" (");
        ContentValues values = new ContentValues();
        Field idField = null;
        try {
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                String name = field.getName();
                create.append(i == 0 ? "" : ", ").append(name).append(' ').append(sqlType(field));
                if (name.equals("id")) {
                    idField = field;
                    continue;
                }
                Object value = field.get(bean);
                if (value instanceof String) {
                    values.put(name, (String) value);
                } else if (value instanceof Integer) {
                    values.put(name, (Integer) value);
                } else if (value instanceof Long) {
                    values.put(name, (Long) value);
                } else if (value instanceof Float) {
                    values.put(name, (Float) value);
                } else if (value instanceof Double) {
                    values.put(name, (Double) value);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value);
                } else {
                    values.putNull(name);
                }
            }
            db.execSQL(create.append(')').toString());
            long id = db.insertOrThrow(type.getSimpleName(), null, values);
            if (idField != null) {
                idField.setLong(bean, id);
            }
            return id;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** All rows of the builder's class in its order; an empty list when the table does not exist yet. */
    public synchronized <T> ArrayList<T> query(QueryBuilder<T> builder) {
        Class<T> type = builder.getQueryClass();
        String table = type.getSimpleName();
        ArrayList<T> result = new ArrayList<>();
        if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = 'table' AND name = ?", new String[]{table}) == 0) {
            return result;
        }
        Cursor cursor = db.query(table, null, null, null, null, null, builder.getOrderBy());
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            List<Field> fields = columns(type);
            while (cursor.moveToNext()) {
                T bean = constructor.newInstance();
                for (Field field : fields) {
                    int column = cursor.getColumnIndex(field.getName());
                    if (column < 0 || cursor.isNull(column)) {
                        continue;
                    }
                    Class<?> t = field.getType();
                    if (t == String.class) {
                        field.set(bean, cursor.getString(column));
                    } else if (t == int.class) {
                        field.setInt(bean, cursor.getInt(column));
                    } else if (t == long.class) {
                        field.setLong(bean, cursor.getLong(column));
                    } else if (t == float.class) {
                        field.setFloat(bean, cursor.getFloat(column));
                    } else if (t == double.class) {
                        field.setDouble(bean, cursor.getDouble(column));
                    } else if (t == boolean.class) {
                        field.setBoolean(bean, cursor.getInt(column) != 0);
                    }
                }
                result.add(bean);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return result;
    }

    /** The class's non-static fields, made accessible. */
    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static String sqlType(Field field) {
        Class<?> t = field.getType();
        if (field.getName().equals("id")) {
            return "INTEGER PRIMARY KEY AUTOINCREMENT";
        }
        if (t == String.class) {
            return "TEXT";
        }
        return t == float.class || t == double.class ? "REAL" : "INTEGER";
    }
}
