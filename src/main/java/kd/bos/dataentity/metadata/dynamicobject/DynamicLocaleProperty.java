package kd.bos.dataentity.metadata.dynamicobject;

/**
 * Locale texts: one row per language. They travel with the root entity.
 */
public class DynamicLocaleProperty extends DynamicCollectionProperty {
    /**
     * Adds nothing to its parent class and behaves as any collection property.
     */
    public DynamicLocaleProperty(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
