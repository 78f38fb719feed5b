/*
 * Serializable snapshot of monitor counters plus the worker table, which the constructor creates
 * empty.
 */
package fenrolio.monitor;

import java.io.Serializable;

public class SanchoState implements Serializable {
	public int jobsDone;
	public int activeWorkers;
	public WorkersTableModel workersTableModel;
	int jobsGenerated;

	public SanchoState(){
		this.workersTableModel = new WorkersTableModel();
	}
}
