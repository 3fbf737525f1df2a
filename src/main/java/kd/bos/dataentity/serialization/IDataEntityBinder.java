package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Picks the properties that are serialized.
 */
public interface IDataEntityBinder {
    /**
     * A collection property only when the option includes collections; every other property always.
     */
    default boolean isSerializProperty(IDataEntityProperty prop, DataEntitySerializerOption option) {
        // Example: with collections off, an entry property is skipped while a plain billno is
        // still written.
        return !(prop instanceof ICollectionProperty) || option.isIncludeCollectionProperty();
    }
}
