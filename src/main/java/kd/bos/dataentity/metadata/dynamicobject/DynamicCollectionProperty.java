package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;

/**
 * Rows of an item type. The value is made with its object on first access, so it is never null.
 */
public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {
    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    @Override
    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    public Object getValueFast(Object entity) {
        // super reads the raw slot, so this check sees an empty slot instead of calling back into
        // itself.
        Object value = super.getValueFast(entity);
        if (value == null) {
            // The new collection gets entity as its parent, so its rows can find their paging in
            // that object's state. Storing it makes later reads return the same instance.
            value = new DynamicObjectCollection(itemType, (DynamicObject) entity);
            super.setValueFast(entity, value);
        }
        return value;
    }
}
