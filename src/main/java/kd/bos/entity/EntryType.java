package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The row type of an entry; it carries the entry's name.
 */
public class EntryType extends DynamicObjectType {
    private final boolean refParentProperty;

    public EntryType(String name, boolean refParentProperty) {
        // The name given here is the entry's name, which keys the entry's paging in the parent's
        // state.
        super(name);
        this.refParentProperty = refParentProperty;
    }

    /**
     * Whether rows read from the cache get the root as their parent.
     */
    public boolean isRefParentProperty() {
        return refParentProperty;
    }
}
