package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;

/**
 * An entry: a list of rows of an entry type, cached as its own list.
 */
public class EntryProp extends DynamicCollectionProperty {
    /**
     * Rows are of EntryType, whose name keys the entry's paging state.
     */
    public EntryProp(String name, EntryType itemType) {
        super(name, itemType);
    }
}
