/*
 * Holds an object's values in an array sized from its type's property count at construction, read
 * and written through each property's ordinal; set writes only a value that differs and then marks
 * that ordinal dirty.
 */
package kd.bos.dataentity.entity;

import java.util.BitSet;
import java.util.Objects;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * An object of a dynamic type. Its values sit at their properties' positions; set marks a changed
 * position in lastDirty.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Object[] values;
    private final BitSet lastDirty = new BitSet();
    private final DataEntityState dataEntityState = new DataEntityState();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        // Properties registered on the type after this point get ordinals past the array's end.
        this.values = new Object[type.getProperties().size()];
    }

    /**
     * The live array, which properties index directly.
     */
    public Object[] getDataStorage() {
        return values;
    }

    public Object get(String name) {
        return type.getProperties().get(name).getValueFast(this);
    }

    public void set(String name, Object value) {
        DynamicProperty prop = (DynamicProperty) type.getProperties().get(name);
        // Setting qty to 20 when it already holds 20 writes nothing and marks nothing.
        if (!Objects.equals(prop.getValueFast(this), value)) {
            prop.setValueFast(this, value);
            lastDirty.set(prop.getOrdinal());
        }
    }

    public int getInt(String name) {
        Object value = get(name);
        // An unset value reads as 0.
        return value == null ? 0 : ((Number) value).intValue();
    }

    public BitSet getLastDirty() {
        return lastDirty;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }
}
