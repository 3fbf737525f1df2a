package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * The type of a dynamic object: a name and the properties registered on it, in order.
 */
public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /**
     * Adds a property; register every property before creating objects of this type.
     */
    public <T extends DynamicProperty> T registerProperty(T prop) {
        // The ordinal equals the list position, so the third property registered gets ordinal 2
        // and slot 2 of every object.
        prop.ordinal = properties.size();
        properties.add(prop);
        // Returns the argument so a caller can register the property and keep it in one step.
        return prop;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }
}
