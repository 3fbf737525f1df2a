package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The state an object carries beside its values: whether rows were removed, and the paging of
 * each entry as it was loaded.
 */
public class DataEntityState {
    /**
     * Boxed so that a value read back from JSON can be null; it starts false.
     */
    private Boolean removedItems = false;
    /**
     * Insertion order keeps entries in the order they were set, which is also the order they
     * serialize in.
     */
    private final Map<String, EntryInfo> entryInfos = new LinkedHashMap<>();

    public Boolean getRemovedItems() {
        return removedItems;
    }

    public void setRemovedItems(Boolean removedItems) {
        this.removedItems = removedItems;
    }

    /**
     * This is the live map, so changes made through it change this state.
     */
    public Map<String, EntryInfo> getEntryInfos() {
        return entryInfos;
    }

    public EntryInfo getEntryInfo(String entryName) {
        return entryInfos.get(entryName);
    }

    public void setEntryInfo(String entryName, EntryInfo entryInfo) {
        entryInfos.put(entryName, entryInfo);
    }

    public int getEntryStartRowIndex(String entryName) {
        EntryInfo entryInfo = entryInfos.get(entryName);
        // An entry with no recorded paging starts at row 0.
        return entryInfo == null ? 0 : entryInfo.getStartRowIndex();
    }
}
