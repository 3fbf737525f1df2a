package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Fills the reference data of objects read from the cache. The caller hands it in.
 */
public interface IRefrencedataProvider {
    /**
     * Takes an array, so a single call can fill many objects of the given type.
     */
    void fillReferenceData(Object[] dataEntities, IDataEntityType type);
}
