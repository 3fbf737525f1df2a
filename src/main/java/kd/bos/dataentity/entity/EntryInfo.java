package kd.bos.dataentity.entity;

/**
 * The paging of one entry as it was loaded: the row index of its first row, the page size, and the
 * entry's total row count (null when unknown).
 */
public class EntryInfo {
    private final int startRowIndex;
    private final int pageSize;
    /**
     * Boxed so that an unknown total stays null rather than reading as 0.
     */
    private final Integer rowCount;

    public EntryInfo(int startRowIndex, int pageSize, Integer rowCount) {
        this.startRowIndex = startRowIndex;
        this.pageSize = pageSize;
        this.rowCount = rowCount;
    }

    public int getStartRowIndex() {
        return startRowIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public Integer getRowCount() {
        return rowCount;
    }
}
