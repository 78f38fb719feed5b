/*
 * Static holder for one shared SanchoState that master-side code updates. Every mutator is
 * synchronized static, so all of them lock the StateHolder class and run one at a time. Each
 * worker is a row array keyed by its id: addWorker creates the row, and the per-worker methods
 * later edit its count and status cells.
 */
package fenrolio.monitor;

import fenrolio.master.CommunicatorThread;

public class StateHolder{
    private StateHolder(){}
    public static SanchoState state = new SanchoState();

    public synchronized static void incrementJobsDone(){
        state.jobsDone++;
    }

    public synchronized static void setActiveWorkers(int value){
        state.activeWorkers = value;
    }

    public synchronized static void addWorker(CommunicatorThread comT){
        // Row layout: 0 is the id, 1 the host, 2 the jobs-done count and 3 the status label, sized
        // by the table model's column count.
        Object[] nextCell = new Object[WorkersTableModel.colNum];

        nextCell[0] = comT.id;

        nextCell[1] = comT.slaveHost;

        // Stored as a boxed Integer, which incrementJobsDoneByThread casts back.
        nextCell[2] = 0;

        // Placeholder label until setThreadState writes a real one.
        nextCell[3] = "NULL";

        state.workersTableModel.rowData.put(comT.id, nextCell);
    }

    public synchronized static void incrementJobsDoneByThread(int id) {
        // The row must already exist through addWorker, or get yields null and this throws. The
        // cell is unboxed, raised by one and reboxed, so a worker at 2 goes to 3.
        state.workersTableModel.rowData.get(id)[2] = ((Integer) state.workersTableModel.rowData.get(id)[2]) + 1;
    }

    public synchronized static void setThreadState(int id, CommunicatorThread.State threadState){
        // Maps each state to its display label; a state not listed here leaves the previous label
        // unchanged.
        if(threadState == CommunicatorThread.State.WORKING){
            state.workersTableModel.rowData.get(id)[3] = "Working";
        }else if (threadState == CommunicatorThread.State.WAITING){
            state.workersTableModel.rowData.get(id)[3] = "Waiting";
        }else if (threadState == CommunicatorThread.State.DEAD){
            state.workersTableModel.rowData.get(id)[3] = "Dead";
        }else if (threadState == CommunicatorThread.State.INITIALISING){
            state.workersTableModel.rowData.get(id)[3] = "Init";
        }else if (threadState == CommunicatorThread.State.DL_RESOURCE_M){
            state.workersTableModel.rowData.get(id)[3] = "DL Resource M";
        } else if (threadState == CommunicatorThread.State.DL_RESOURCE_W){
            state.workersTableModel.rowData.get(id)[3] = "DL Resource W";
        } else if (threadState == CommunicatorThread.State.DL_TASK_M){
            state.workersTableModel.rowData.get(id)[3] = "DL Task M";
        } else if (threadState == CommunicatorThread.State.DL_TASK_W){
            state.workersTableModel.rowData.get(id)[3] = "DL Task W";
        }
    }

    public synchronized static void setJobsGenerated(int jobsGenerated) {
        state.jobsGenerated = jobsGenerated;
    }
}
