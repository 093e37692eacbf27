/*
 * Maps annotated classes to SQLite tables through reflection. open() creates one shared helper
 * over Utils.getApp() when first needed, so Utils.init must run before any call. It issues CREATE
 * TABLE IF NOT EXISTS once per table name per process. insert and queryList walk the @Column
 * fields to write and read rows, and delete empties a table. Every public method is static
 * synchronized, which guards the shared helper and the set of created tables.
 */
package com.evlelor.netprinter.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evlelor.netprinter.util.Utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A small SQLite store for classes annotated with {@link Table} and {@link Column}.
 * A table is created from the annotations the first time its class is used.
 */
public class CacheDatabase {

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Table {
        String value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Column {
        String value();

        /**
         * On an int or long field this gives INTEGER PRIMARY KEY, which SQLite uses as the rowid
         * alias.
         */
        boolean primaryKey() default false;
    }

    private static final String DB_NAME = "netprinter_cache.db";
    private static SQLiteOpenHelper helper;
    /**
     * Table names already created in this process; it only saves repeated CREATE statements.
     */
    private static final Set<String> createdTables = new HashSet<>();

    public static synchronized void delete(Class<?> clazz) {
        SQLiteDatabase db = open(clazz);
        // A null where clause removes every row; the table itself stays.
        db.delete(tableName(clazz), null, null);
    }

    public static synchronized void insert(Object obj) {
        Class<?> clazz = obj.getClass();
        SQLiteDatabase db = open(clazz);
        ContentValues values = new ContentValues();
        try {
            // getDeclaredFields returns only this class's own fields, so inherited @Column fields
            // are ignored.
            for (Field field : clazz.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(obj);
                // An integer primary key left at 0 is assigned by SQLite.
                if (column.primaryKey() && value instanceof Number && ((Number) value).longValue() == 0) {
                    continue;
                }
                putValue(values, column.value(), value);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        // SQLiteDatabase.insert reports a failure, such as a duplicate key, by returning -1 rather
        // than throwing; the result is not used here.
        db.insert(tableName(clazz), null, values);
    }

    public static synchronized <T> List<T> queryList(Class<T> clazz, String where, String orderClause) {
        SQLiteDatabase db = open(clazz);
        // Both clauses go into the SQL as given, and orderClause must carry its own keyword. For
        // example, "id > 3" and "ORDER BY id DESC" give SELECT * FROM t WHERE id > 3 ORDER BY id
        // DESC.
        String sql = "SELECT * FROM " + tableName(clazz)
                + (where == null ? "" : " WHERE " + where)
                + (orderClause == null ? "" : " " + orderClause);
        List<T> list = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, null);
        try {
            // Each class needs a no-argument constructor, which may be private.
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T item = constructor.newInstance();
                for (Field field : clazz.getDeclaredFields()) {
                    Column column = field.getAnnotation(Column.class);
                    if (column == null) {
                        continue;
                    }
                    int index = cursor.getColumnIndex(column.value());
                    // A column that is missing from the result or holds NULL leaves the field at
                    // its constructor value.
                    if (index < 0 || cursor.isNull(index)) {
                        continue;
                    }
                    field.setAccessible(true);
                    readValue(cursor, index, field, item);
                }
                list.add(item);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return list;
    }

    private static SQLiteDatabase open(Class<?> clazz) {
        if (helper == null) {
            // Version 1 with empty onCreate and onUpgrade, because tables are created on demand
            // below.
            helper = new SQLiteOpenHelper(Utils.getApp(), DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = tableName(clazz);
        // Checked on every call, so each table exists before its first read or write.
        if (!createdTables.contains(table)) {
            db.execSQL(createTableSql(clazz, table));
            createdTables.add(table);
        }
        return db;
    }

    private static String tableName(Class<?> clazz) {
        Table table = clazz.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(clazz.getName() + " has no @CacheDatabase.Table");
        }
        return table.value();
    }

    private static String createTableSql(Class<?> clazz, String table) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
        boolean first = true;
        for (Field field : clazz.getDeclaredFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column == null) {
                continue;
            }
            if (!first) {
                sql.append(", ");
            }
            first = false;
            // Java does not fix the order of getDeclaredFields; rows are read by column name, so
            // the order does not matter.
            sql.append(column.value()).append(' ').append(sqlType(field.getType()));
            if (column.primaryKey()) {
                sql.append(" PRIMARY KEY");
            }
        }
        return sql.append(')').toString();
    }

    private static String sqlType(Class<?> type) {
        // Only int and long map to INTEGER; every other type, including boxed numbers, is stored
        // as TEXT.
        if (type == int.class || type == long.class) {
            return "INTEGER";
        }
        return "TEXT";
    }

    private static void putValue(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof Number) {
            // Any Number is written through longValue(); for example, a Double 2.7 is stored as 2.
            values.put(key, ((Number) value).longValue());
        } else {
            values.put(key, value.toString());
        }
    }

    private static void readValue(Cursor cursor, int index, Field field, Object item) throws IllegalAccessException {
        Class<?> type = field.getType();
        if (type == int.class) {
            field.set(item, cursor.getInt(index));
        } else if (type == long.class) {
            field.set(item, cursor.getLong(index));
        } else {
            // Any field that is not an int or long receives the column's text as a String.
            field.set(item, cursor.getString(index));
        }
    }
}
