/*
 * Reads and writes the slot at ordinal in a DynamicObject's storage array without marking it
 * dirty; the ordinal is the property's position, given when its type registers it.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A plain value of a given Java type, kept at the property's position in the object.
 */
public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final Class<?> propertyType;
    /**
     * Stays 0 until registerProperty sets it, so an unregistered property uses slot 0.
     */
    int ordinal;

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public int getOrdinal() {
        return ordinal;
    }

    @Override
    public Object getValueFast(Object entity) {
        return ((DynamicObject) entity).getDataStorage()[ordinal];
    }

    @Override
    public void setValueFast(Object entity, Object value) {
        ((DynamicObject) entity).getDataStorage()[ordinal] = value;
    }
}
