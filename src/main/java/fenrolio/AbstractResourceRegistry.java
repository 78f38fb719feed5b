/*
 * Holds two process-wide sorted maps keyed by resource id, one for resource objects and one for
 * their sizes, which clearResources empties together.
 */
package fenrolio;

import java.util.TreeMap;

/**
 * The map of resources
 */
public class AbstractResourceRegistry {

    public static TreeMap<String, Object> map = new TreeMap<String, Object>();
    public static TreeMap<String, Long> sizes = new TreeMap<String, Long>();

    public static void clearResources() {
        map.clear();
        sizes.clear();
    }
}
