/*
 * Turns a DynamicObject into a Jackson tree by walking its type's properties in order and
 * recursing into collection rows, and back by building a fresh object per node; the string and
 * list methods wrap these two walks. $state holds Jackson's bean view of DataEntityState, and
 * readState reads the same field names back.
 */
package kd.bos.dataentity.serialization;

import java.io.UncheckedIOException;
import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Writes dynamic objects as JSON objects keyed by property name, collections as arrays of rows,
 * and, when asked, the object's state under "$state".
 */
public class DataEntitySerializer {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String STATE = "$state";
    /**
     * Used when the option holds no binder: plain properties always, collections only when the
     * option asks.
     */
    private static final IDataEntityBinder DEFAULT_BINDER = new IDataEntityBinder() {
    };

    public static String serializerToString(DynamicObject dataEntity, DataEntitySerializerOption option) {
        return toNode(dataEntity, option).toString();
    }

    public static String[] serializerToListString(IDataEntityType type, List<DynamicObject> rows, DataEntitySerializerOption option) {
        String[] ret = new String[rows.size()];
        // Each row becomes its own JSON string, in list order.
        for (int i = 0; i < ret.length; i++) {
            ret[i] = serializerToString(rows.get(i), option);
        }
        return ret;
    }

    public static DynamicObject deSerializerFromString(String str, IDataEntityType type, DataEntityDeserializerOption option) {
        try {
            return fromNode(MAPPER.readTree(str), type, option);
        } catch (JsonProcessingException e) {
            // Malformed JSON is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads one row, the same as deSerializerFromString with the arguments reordered.
     */
    public static DynamicObject deserializerFromListString(IDataEntityType type, String row, DataEntityDeserializerOption option) {
        return deSerializerFromString(row, type, option);
    }

    public static void deserializerFromListString(List<DynamicObject> target, IDataEntityType type, String[] rows, DataEntityDeserializerOption option) {
        for (String row : rows) {
            // Rows are appended after anything target already holds.
            target.add(deSerializerFromString(row, type, option));
        }
    }

    private static ObjectNode toNode(DynamicObject dataEntity, DataEntitySerializerOption option) {
        IDataEntityBinder binder = option.getDataEntityBinder() == null ? DEFAULT_BINDER : option.getDataEntityBinder();
        ObjectNode node = MAPPER.createObjectNode();
        for (IDataEntityProperty prop : dataEntity.getDataEntityType().getProperties()) {
            if (!binder.isSerializProperty(prop, option)) {
                continue;
            }
            if (prop instanceof ICollectionProperty) {
                ArrayNode rows = node.putArray(prop.getName());
                // A DynamicCollectionProperty creates an empty collection on first read, so an
                // entry with no rows writes [].
                for (DynamicObject row : (DynamicObjectCollection) prop.getValueFast(dataEntity)) {
                    rows.add(toNode(row, option));
                }
            } else {
                node.set(prop.getName(), MAPPER.valueToTree(prop.getValueFast(dataEntity)));
            }
        }
        if (option.isIncludeDataEntityState()) {
            // Jackson writes the no-argument getters: removedItems and entryInfos, each entry as
            // startRowIndex, pageSize and rowCount.
            node.set(STATE, MAPPER.valueToTree(dataEntity.getDataEntityState()));
        }
        return node;
    }

    private static DynamicObject fromNode(JsonNode node, IDataEntityType type, DataEntityDeserializerOption option) {
        // Values go in through setValueFast, so the new object starts with no dirty bits.
        DynamicObject dataEntity = new DynamicObject((DynamicObjectType) type);
        for (IDataEntityProperty prop : type.getProperties()) {
            JsonNode value = node.get(prop.getName());
            // A key absent from the JSON leaves the value unset.
            if (value == null) {
                continue;
            }
            if (prop instanceof ICollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) prop.getValueFast(dataEntity);
                for (JsonNode row : value) {
                    // Each row is built with the item type, recursing to any depth.
                    rows.add(fromNode(row, ((ICollectionProperty) prop).getItemType(), option));
                }
            } else {
                // Converts to the property's Java type, e.g. JSON 10 into an Integer; every
                // non-collection property must be a DynamicProperty.
                prop.setValueFast(dataEntity, MAPPER.convertValue(value, ((DynamicProperty) prop).getPropertyType()));
            }
        }
        JsonNode state = node.get(STATE);
        // Without the option, or with no $state in the JSON, the state keeps its defaults.
        if (option.isIncludeDataEntityState() && state != null) {
            readState(state, dataEntity.getDataEntityState());
        }
        return dataEntity;
    }

    private static void readState(JsonNode node, DataEntityState state) {
        state.setRemovedItems(MAPPER.convertValue(node.get("removedItems"), Boolean.class));
        node.get("entryInfos").fields().forEachRemaining(info -> state.setEntryInfo(info.getKey(),
                new EntryInfo(info.getValue().get("startRowIndex").asInt(), info.getValue().get("pageSize").asInt(),
                        MAPPER.convertValue(info.getValue().get("rowCount"), Integer.class))));
    }
}
