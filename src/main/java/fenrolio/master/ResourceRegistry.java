/*
 * Stores resources by name for the master and gives each one an empty holder queue in the Master,
 * so workers can later share copies.
 */
package fenrolio.master;

import java.io.Serializable;
import java.util.concurrent.LinkedBlockingQueue;

import fenrolio.AbstractResourceRegistry;
import fenrolio.SanchoUtility;

public class ResourceRegistry extends AbstractResourceRegistry {

    static Master master;
    static boolean calculateSize = false;

    public static Object getResource(String id) {
        if (!map.containsKey(id)) {
            System.out.println("Some serf requested nonexistent task '" + id + "'!");
        }
        return map.get(id);
    }

    public static void registerResource(String resourceName, Object resource) {
        map.put(resourceName, resource);
        // Needs master set first, as SanchoManager.initialise does; registering a name again
        // replaces its queue with an empty one.
        master.resourceQueues.put(resourceName, new LinkedBlockingQueue<>());
        if(calculateSize){
            long size = SanchoUtility.sizeOfSerialized((Serializable)resource);
            sizes.put(resourceName, size);
            System.out.println("Size of the database: " + SanchoUtility.formatNumber(size));
            System.out.println("Resource " + resourceName + " registered.");
        }
    }
}
