package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The rows of one collection property of a parent object.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType itemType;
    private final DynamicObject parent;

    public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    /**
     * The row index of the first row held, as the parent's state records it for this entry.
     */
    public int getStartRowIndex() {
        // Looked up by the item type's name, so the parent's state must key its entry info by that
        // name. With no parent or no info, the rows start at 0.
        return parent == null ? 0 : parent.getDataEntityState().getEntryStartRowIndex(itemType.getName());
    }
}
