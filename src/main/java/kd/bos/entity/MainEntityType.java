/*
 * Adds lookup of a root property by name: a linear scan that gives null for an unknown name.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The type of a form's root entity.
 */
public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    public IDataEntityProperty getProperty(String name) {
        return getProperties().get(name);
    }
}
