package fenrolio.master;

import java.util.TreeMap;

import fenrolio.SanchoTask;

/**
 * Represents the storage of the tasks the Master gives to the serfs.
 *
 */
public class TaskRegistry {
    protected static TreeMap<String, SanchoTask> map = new TreeMap<String, SanchoTask>();
    /**
     * Gets the task with the specified name
     * @param id
     * @return
     */
    public static SanchoTask getTask(String id){
        if(!map.containsKey(id))
            System.out.println("Some serf requested a nonexistent task '" + id + "'!");
        return map.get(id);
    }

    public static void registerTask(SanchoTask task){
        map.put(task.getID(), task);
        System.out.println("Task" + task.getID() + " registered");
    }

    public static void clearTasks() {
        map.clear();
    }
}
