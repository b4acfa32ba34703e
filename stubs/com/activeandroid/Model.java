/* Stand-in for ActiveAndroid's Model: a row of its @Table, with an "Id" key. String, Boolean and
   Model fields are stored; a Model field holds that row's Id, under a foreign key. */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class Model {
    public static SQLiteDatabase database;
    private Long id;

    public final Long getId() {
        return id;
    }

    public final Long save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                String name = field.getAnnotation(Column.class).name();
                Object value = field.get(this);
                if (value instanceof Model) {
                    values.put(name, ((Model) value).getId());
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value);
                } else {
                    // A non-null value of any other field type reaches this cast and throws
                    // ClassCastException, unlike ActiveAndroid, which also stores numbers, enums
                    // and byte arrays.
                    values.put(name, (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (id == null) {
            id = database.insertOrThrow(tableName(getClass()), null, values);
        } else {
            database.update(tableName(getClass()), values, "Id = ?", new String[]{id.toString()});
        }
        return id;
    }

    public final void delete() {
        database.delete(tableName(getClass()), "Id = ?", new String[]{id.toString()});
    }

    public static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        // getFields sees only public fields, unlike ActiveAndroid, which also maps non-public
        // @Column fields.
        for (Field field : type.getFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                fields.add(field);
            }
        }
        return fields;
    }

    public static void createTable(Class<?> type) {
        String table = tableName(type);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        List<String> indexes = new ArrayList<String>();
        for (Field field : columns(type)) {
            Column column = field.getAnnotation(Column.class);
            sql.append(", ").append(column.name());
            if (Model.class.isAssignableFrom(field.getType())) {
                sql.append(" INTEGER REFERENCES ").append(tableName(field.getType())).append("(Id) ON DELETE ")
                        .append(column.onDelete().name().replace('_', ' ')).append(" ON UPDATE ")
                        .append(column.onUpdate().name().replace('_', ' '));
            } else {
                sql.append(field.getType() == String.class ? " TEXT" : " INTEGER");
            }
            if (column.index()) {
                indexes.add("CREATE INDEX IF NOT EXISTS index_" + table + "_" + column.name() + " ON " + table + " (" + column.name() + ")");
            }
        }
        database.execSQL(sql.append(")").toString());
        for (String index : indexes) {
            database.execSQL(index);
        }
    }

    /** Builds an object of type from the cursor's current row. */
    @SuppressWarnings("unchecked")
    public static <T extends Model> T load(Class<?> type, Cursor cursor) {
        try {
            Model model = (Model) type.getDeclaredConstructor().newInstance();
            model.id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
            for (Field field : columns(type)) {
                int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                if (cursor.isNull(index)) {
                    continue;
                }
                if (Model.class.isAssignableFrom(field.getType())) {
                    // The related row is fetched at once by its own query, recursing through its
                    // Model fields, while ActiveAndroid first looks it up in its entity cache.
                    field.set(model, new Select().from((Class<? extends Model>) field.getType())
                            .where("Id = ?", cursor.getLong(index)).executeSingle());
                } else if (field.getType() == Boolean.class) {
                    field.set(model, cursor.getInt(index) != 0);
                } else {
                    field.set(model, cursor.getString(index));
                }
            }
            return (T) model;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
