/*
 * Names a type and exposes its properties.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();
}
