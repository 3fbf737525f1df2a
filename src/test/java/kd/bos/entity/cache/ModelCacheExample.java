/*
 * Runs one page through the model cache in a fixed order: store a bill with three entry rows, read
 * and change one row, store the change, then append, insert, delete, move and swap rows, printing
 * the rows after each step, and finally read everything back and release. Each step works on the
 * row list left by the step before.
 */
package kd.bos.entity.cache;

import java.util.List;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.property.EntryProp;

/**
 * Does a caller's part: sets the request context, builds a bill type with an entry, hands in a
 * reference-data provider and drives RedisModelCache for one page.
 */
public class ModelCacheExample {
    /**
     * Sums the object counts the provider is handed, over all its calls.
     */
    private static int filled;

    public static void main(String[] args) {
        // The context is thread-local, so it is set on this thread before the cache is built.
        RequestContext.set(new RequestContext("demo", "1001"));
        // Every property is registered before any object is made, since objects size their storage
        // at construction; ordinals are billno 0 and entry 1, then seq 0, material 1 and qty 2.
        MainEntityType billType = new MainEntityType("bill");
        billType.registerProperty(new DynamicProperty("billno", String.class));
        EntryType entryType = new EntryType("entry", true);
        entryType.registerProperty(new DynamicProperty("seq", Integer.class));
        entryType.registerProperty(new DynamicProperty("material", String.class));
        entryType.registerProperty(new DynamicProperty("qty", Integer.class));
        billType.registerProperty(new EntryProp("entry", entryType));
        IRefrencedataProvider provider = (dataEntities, type) -> filled += dataEntities.length;
        RedisModelCache cache = new RedisModelCache(provider, billType, "example-page");

        DynamicObject bill = new DynamicObject(billType);
        bill.set("billno", "B-001");
        // The first get creates the empty collection with bill as parent, so rows added here
        // belong to bill.
        DynamicObjectCollection rows = (DynamicObjectCollection) bill.get("entry");
        rows.add(row(entryType, 1, "steel", 10));
        rows.add(row(entryType, 2, "copper", 20));
        rows.add(row(entryType, 3, "zinc", 30));
        cache.storeAll(bill);
        System.out.println("storeAll:            " + rows(cache));
        System.out.println("getEntryRowCount:    " + cache.getEntryRowCount("entry"));
        DynamicObject second = cache.getEntryRowDataEntity("entry", 1);
        System.out.println("getEntryRowDataEntity(1): " + text(second));
        // 20 becomes 25, so set writes it and marks qty's ordinal 2 in the row's lastDirty.
        second.set("qty", 25);
        System.out.println("isChanged:           " + cache.isChanged());
        cache.storeChanged();
        System.out.println("storeChanged:        " + rows(cache));
        cache.appendEntryRows("entry", new DynamicObject[]{row(entryType, 4, "tin", 40)});
        System.out.println("appendEntryRows:     " + rows(cache));
        cache.insertEntryRows("entry", 1, new DynamicObject[]{row(entryType, 2, "lead", 5)});
        System.out.println("insertEntryRows(1):  " + rows(cache));
        // Indexes 0 and 4 refer to the list as it stands after the insert.
        cache.delEntryRows("entry", new int[]{0, 4});
        System.out.println("delEntryRows(0, 4):  " + rows(cache));
        // A block of 2 rows starting at 0 goes to index 3.
        cache.moveEntryBlockRows("entry", 0, 2, 3);
        System.out.println("moveEntryBlockRows(0, 2, 3): " + rows(cache));
        cache.swapEntryRow("entry", 0, 2);
        System.out.println("swapEntryRow(0, 2):  " + rows(cache));
        DynamicObject all = cache.getAll();
        System.out.println("getAll:              " + all.get("billno") + " " + text((DynamicObjectCollection) all.get("entry"))
                + " removedItems=" + cache.getRemovedItemFlag());
        cache.release();
        System.out.println("release, page exists: " + cache.isExistDataEntity());
        System.out.println("objects the provider filled: " + filled);
    }

    /**
     * Each field starts null, so every set here writes and marks bits 0, 1 and 2 dirty.
     */
    private static DynamicObject row(EntryType entryType, int seq, String material, int qty) {
        DynamicObject row = new DynamicObject(entryType);
        row.set("seq", seq);
        row.set("material", material);
        row.set("qty", qty);
        return row;
    }

    /**
     * Passes the row count as the end index to read every row.
     */
    private static String rows(RedisModelCache cache) {
        return text(cache.getEntryRowDataEntities("entry", 0, cache.getEntryRowCount("entry")));
    }

    private static String text(List<DynamicObject> rows) {
        StringJoiner joiner = new StringJoiner(" ", "[", "]");
        rows.forEach(row -> joiner.add(text(row)));
        return joiner.toString();
    }

    private static String text(DynamicObject row) {
        // An unset value prints as null.
        return row.get("seq") + ":" + row.get("material") + ":" + row.get("qty");
    }
}
