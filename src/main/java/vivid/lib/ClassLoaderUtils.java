package vivid.lib;

import java.io.InputStream;

/**
 * Class path resources
 *
 */
public class ClassLoaderUtils {

    private ClassLoaderUtils() {
    }

    /**
     * @param resourceName A path starting with '/' is absolute, otherwise relative to the calling class's package.
     * @return The resource's content, or null if there is no such resource.
     */
    public static InputStream getResourceAsStream(String resourceName, Class<?> callingClass) {
        return callingClass.getResourceAsStream(resourceName);
    }
}
