package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A multi-select basedata field: one row per selected item. The rows travel with the root entity.
 */
public class MulBasedataProp extends DynamicCollectionProperty {
    /**
     * Adds nothing to DynamicCollectionProperty, so the value is still made on first read.
     */
    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
