package kd.bos.dataentity.metadata;

/**
 * A named property that reads and writes its value on a given entity.
 */
public interface IDataEntityProperty {
    String getName();

    Object getValueFast(Object entity);

    /**
     * Sets the value without marking the property dirty.
     */
    void setValueFast(Object entity, Object value);
}
