/*
 * Holds one flag, false by default, that decides whether deserialization reads an object's $state
 * back.
 */
package kd.bos.dataentity.serialization;

public class DataEntityDeserializerOption {
    private boolean includeDataEntityState;

    public boolean isIncludeDataEntityState() {
        return includeDataEntityState;
    }

    public void setIncludeDataEntityState(boolean includeDataEntityState) {
        this.includeDataEntityState = includeDataEntityState;
    }
}
