/* Stand-in for ActiveAndroid's Select: a query on one model's table, its values bound as
   parameters. */
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public class Select {
    private Class<? extends Model> type;
    private String clause;
    private String[] args;

    /**
     * This returns the Select itself, whereas ActiveAndroid's from returns a separate From query
     * object.
     */
    public Select from(Class<? extends Model> type) {
        this.type = type;
        return this;
    }

    public Select where(String clause, Object... args) {
        this.clause = clause;
        this.args = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            this.args[i] = String.valueOf(args[i]);
        }
        return this;
    }

    public <T extends Model> List<T> execute() {
        List<T> rows = new ArrayList<T>();
        try (Cursor cursor = Model.database.query(Model.tableName(type), null, clause, args, null, null, null)) {
            while (cursor.moveToNext()) {
                rows.add(Model.<T>load(type, cursor));
            }
        }
        return rows;
    }

    public <T extends Model> T executeSingle() {
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }
}
