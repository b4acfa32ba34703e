/* Stand-in for ActiveAndroid's @Column: a stored field; a Model field is a foreign key. */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    enum ForeignKeyAction { SET_NULL, SET_DEFAULT, CASCADE, RESTRICT, NO_ACTION }

    /**
     * Only these members exist; ActiveAndroid's Column also has notNull and unique.
     */
    String name();

    boolean index() default false;

    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;

    ForeignKeyAction onUpdate() default ForeignKeyAction.NO_ACTION;
}
