package fenrolio.monitor;

import java.util.TreeMap;

import javax.swing.table.AbstractTableModel;

/**
 * The monitor's table of workers: one row per CommunicatorThread, in thread-id order, holding its
 * id, host, jobs done and state text. Sent with SanchoState over RMI.
 */
public class WorkersTableModel extends AbstractTableModel {

    public static final int colNum = 4;
    private static final String[] columnNames = {"ID", "Host", "Jobs done", "State"};
    public TreeMap<Integer, Object[]> rowData = new TreeMap<Integer, Object[]>();

    @Override
    public int getRowCount() {
        return rowData.size();
    }

    @Override
    public int getColumnCount() {
        return colNum;
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public Object getValueAt(int row, int column) {
        return rowData.values().toArray(new Object[0][])[row][column];
    }
}
