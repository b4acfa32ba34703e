/* Stand-in for Icepick (no registry serves it): saves and restores an object's @State fields in a
   Bundle, by reflection. */
package icepick;

import android.os.Bundle;

import java.io.Serializable;
import java.lang.reflect.Field;

public class Icepick {
    public static void saveInstanceState(Object target, Bundle state) {
        copy(target, state, true);
    }

    public static void restoreInstanceState(Object target, Bundle state) {
        if (state != null) {
            copy(target, state, false);
        }
    }

    private static void copy(Object target, Bundle state, boolean save) {
        try {
            for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (!field.isAnnotationPresent(State.class)) {
                        continue;
                    }
                    field.setAccessible(true);
                    String key = type.getName() + "." + field.getName();
                    if (save) {
                        // A field value that is not Serializable throws ClassCastException here,
                        // unlike Icepick, which also saves Parcelable and other Bundle types.
                        state.putSerializable(key, (Serializable) field.get(target));
                    } else if (state.containsKey(key)) {
                        field.set(target, state.getSerializable(key));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
