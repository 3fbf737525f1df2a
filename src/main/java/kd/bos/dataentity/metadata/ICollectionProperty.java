package kd.bos.dataentity.metadata;

/**
 * A property whose value is a collection of rows of its item type; the value is never null.
 */
public interface ICollectionProperty extends IDataEntityProperty {
    /**
     * The type of each row held in the collection value.
     */
    IDataEntityType getItemType();
}
