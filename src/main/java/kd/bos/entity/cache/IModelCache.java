/*
 * Declares the operations on one page's cached form model: reading the root entity and entry rows
 * by entry name and row index, appending, inserting, deleting, moving and swapping rows, storing
 * changes, and releasing or expiring the page.
 */
package kd.bos.entity.cache;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.EntryProp;

/**
 * The form model cache of one page: the root entity and its entry rows.
 */
public interface IModelCache {
    DynamicObject getRootDataEntity();

    void setRemovedItemFlag(Boolean b);

    DynamicObject getEntryRowDataEntity(String entryName, int rowIndex);

    /**
     * The example passes 0 and the entry's row count as the range to read every row.
     */
    List<DynamicObject> getEntryRowDataEntities(String entryName, int startRowIndex, int endRowIndex);

    void appendEntryRows(String entryName, DynamicObject[] cols);

    void insertEntryRows(String entryName, int rowIndex, DynamicObject[] cols);

    void delEntryRows(String entryName, int[] rowIndices);

    /**
     * Moves len rows starting at startIndex to toIndex.
     */
    void moveEntryBlockRows(String entryName, int startIndex, int len, int toIndex);

    void swapEntryRow(String entryName, int rowIndex1, int rowIndex2);

    void storeEntry(DynamicObjectCollection cols);

    int getEntryRowCount(String entryName);

    void storeChanged();

    DynamicObject getAll();

    void deleteEntryData(String entryName);

    DynamicObjectCollection getEntryRowDataEntities(EntryProp prop);

    void release();

    boolean isChanged();

    void expireAfter(int timeout);

    boolean isExistDataEntity();
}
