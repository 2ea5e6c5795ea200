/*
 * Static helpers that parse strings into numbers, turn string collections into sets of longs, and
 * handle small null, map and enum-set cases. Parse failures never escape: integers come back as an
 * empty Option, a single long as null, and bad entries in a long collection are dropped.
 */
package vivid.lib;

import io.vavr.control.Option;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import vivid.polypara.annotation.Constant;

/**
 * (De)serialization of primitives
 *
 */
public class Primitives {

    @Constant
    public static final String TRUE_VALUE = "true";

    @Constant
    public static final String FALSE_VALUE = "false";

    private Primitives() {
    }

    /**
     * Integer.valueOf throws NumberFormatException for null, empty or non-digit input, so "12"
     * gives Some(12) while "1.5" and null give none.
     */
    public static Option<Integer> asInteger(String n) {
        try {
            return Option.of(Integer.valueOf(n));
        } catch (NumberFormatException e) {
            return Option.none();
        }
    }

    public static Long asLong(String numeric) {
        try {
            return new Long(numeric);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Results go into a hash set, so order is lost and duplicates collapse: ["1", "x", "1"] yields
     * {1}.
     */
    public static Collection<Long> asLongs(Collection<String> numbers) {
        Set<Long> longs = new HashSet<>(numbers.size());
        for (String str : numbers) {
            try {
                longs.add(new Long(str));
            } catch (NumberFormatException e) {
            }
        }
        return longs;
    }

    /**
     * Return the first if it is non-null, else the second
     */
    public static <T> T coalesce(T a, T b) {
        return a != null ? a : b;
    }

    /**
     * Get a map value, cast to the type the caller expects
     */
    public static <T> T coerciveGet(Map<String, ?> map, String key) {
        // The cast is unchecked, so a value of the wrong type fails with ClassCastException where
        // the caller assigns it; a missing key gives null.
        @SuppressWarnings("unchecked")
        T ret = (T) map.get(key);
        return ret;
    }

    /**
     * Same as
     * <code>
     * coll == null || coll.isEmpty() ? EnumSet.noneOf(clazz) : EnumSet.copyOf(coll);
     * </code>
     */
    public static <T extends Enum<T>> EnumSet<T> copyOfEnumSet(Class<T> clazz, List<T> coll) {
        // The class argument matters only for the empty case, where EnumSet.copyOf cannot learn
        // the element type from a plain list.
        return coll == null || coll.isEmpty() ? EnumSet.noneOf(clazz) : EnumSet.copyOf(coll);
    }
}
