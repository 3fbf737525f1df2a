/*
 * Carries the switches for one serialization call; every flag starts false and the binder null,
 * which makes the serializer use its default binder.
 */
package kd.bos.dataentity.serialization;

public class DataEntitySerializerOption {
    /**
     * This model has no complex (reference) properties, so the flag is only kept.
     */
    private boolean includeComplexProperty;
    /**
     * Read by a binder such as the default one, not by the serializer itself.
     */
    private boolean includeCollectionProperty;
    /**
     * Adds $state to every object written, collection rows included.
     */
    private boolean includeDataEntityState;
    private IDataEntityBinder dataEntityBinder;

    public void setIncludeComplexProperty(boolean includeComplexProperty) {
        this.includeComplexProperty = includeComplexProperty;
    }

    public boolean isIncludeCollectionProperty() {
        return includeCollectionProperty;
    }

    public void setIncludeCollectionProperty(boolean includeCollectionProperty) {
        this.includeCollectionProperty = includeCollectionProperty;
    }

    public boolean isIncludeDataEntityState() {
        return includeDataEntityState;
    }

    public void setIncludeDataEntityState(boolean includeDataEntityState) {
        this.includeDataEntityState = includeDataEntityState;
    }

    public IDataEntityBinder getDataEntityBinder() {
        return dataEntityBinder;
    }

    public void setDataEntityBinder(IDataEntityBinder dataEntityBinder) {
        this.dataEntityBinder = dataEntityBinder;
    }
}
