package kd.bos.dataentity.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The properties of a type, in declaration order.
 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    public IDataEntityProperty get(String name) {
        // Linear scan: the first property with the name wins, and null comes back when none
        // matches.
        for (IDataEntityProperty prop : this) {
            if (prop.getName().equals(name)) {
                return prop;
            }
        }
        return null;
    }

    /**
     * The collection properties of this type; with includeChildren, each followed by those of its
     * item type.
     */
    public List<ICollectionProperty> getCollectionProperties(boolean includeChildren) {
        List<ICollectionProperty> ret = new ArrayList<>();
        for (IDataEntityProperty prop : this) {
            if (prop instanceof ICollectionProperty) {
                ICollectionProperty collectionProp = (ICollectionProperty) prop;
                ret.add(collectionProp);
                if (includeChildren) {
                    // Depth-first: for a collection A whose rows hold B, the result is A, then B,
                    // then A's next sibling.
                    ret.addAll(collectionProp.getItemType().getProperties().getCollectionProperties(true));
                }
            }
        }
        return ret;
    }
}
