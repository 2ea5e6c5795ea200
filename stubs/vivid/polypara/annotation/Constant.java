// Stand-in for the maker's own annotation library, which no reachable registry serves: only what this plug-in uses.
package vivid.polypara.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field whose value is a fixed part of an interface (a key, a path, a literal) and must not change.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface Constant {
}
