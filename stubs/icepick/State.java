/* Stand-in for Icepick (no registry serves it): marks a field that Icepick saves. */
package icepick;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime for the reflection in Icepick.copy, whereas Icepick reads it with an annotation
 * processor at compile time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface State {
}
