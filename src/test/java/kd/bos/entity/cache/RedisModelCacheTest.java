/*
 * Exercises RedisModelCache against a live Redis server whose address comes from the
 * cache.redis.address system property, defaulting to a local port. Each test sets a request
 * context and a page id taken from the test method name, and most tests store a bill through
 * store(). They then read it back through a fresh cache of the same page, so the assertions see
 * what Redis holds rather than what one cache object keeps in memory. release() after each test
 * deletes that page's keys. The static block builds one bill type that every test shares: a plain
 * field, a locale field, a multi-basedata field and two entries.
 */
package kd.bos.entity.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDException;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisPooled;

class RedisModelCacheTest {
    /**
     * A direct Jedis client, separate from the cache under test, used only to inspect the lists
     * and TTLs the cache writes.
     */
    private static final JedisPooled redis = new JedisPooled(HostAndPort.from(System.getProperty("cache.redis.address", "127.0.0.1:6379")));
    private static final MainEntityType billType = new MainEntityType("bill");
    private static final EntryType entryType = new EntryType("entry", true);
    private static final EntryType otherType = new EntryType("other", true);
    private static final DynamicObjectType nameType = new DynamicObjectType("name");
    private static final DynamicObjectType tagsType = new DynamicObjectType("tags");
    private static final EntryProp entryProp;
    /**
     * The provider does nothing, so no referenced data is filled in when rows are read.
     */
    private static final IRefrencedataProvider provider = (dataEntities, type) -> { };
    /**
     * Set per test, so every test writes its own set of keys.
     */
    private String pageId;

    static {
        billType.registerProperty(new DynamicProperty("billno", String.class));
        nameType.registerProperty(new DynamicProperty("localeid", String.class));
        nameType.registerProperty(new DynamicProperty("text", String.class));
        billType.registerProperty(new DynamicLocaleProperty("name", nameType));
        tagsType.registerProperty(new DynamicProperty("basedataid", String.class));
        billType.registerProperty(new MulBasedataProp("tags", tagsType));
        entryType.registerProperty(new DynamicProperty("seq", Integer.class));
        entryType.registerProperty(new DynamicProperty("material", String.class));
        entryType.registerProperty(new DynamicProperty("qty", Integer.class));
        // Kept so wholeEntryLoadsIntoTheRootCollection can ask for an entry by property rather
        // than by name.
        entryProp = billType.registerProperty(new EntryProp("entry", entryType));
        otherType.registerProperty(new DynamicProperty("material", String.class));
        // A second entry lets the storeEntry test show that one entry is replaced while edits held
        // for another survive.
        billType.registerProperty(new EntryProp("other", otherType));
    }

    @BeforeEach
    void setUp(TestInfo info) {
        // The Redis keys and the error message asserted below contain "1001", the second argument
        // here.
        RequestContext.set(new RequestContext("t", "1001"));
        // For example swapExchangesTwoRows gives the page id "test-swapExchangesTwoRows".
        pageId = "test-" + info.getTestMethod().get().getName();
    }

    @AfterEach
    void release() {
        // Runs after every test, failed ones included, so the page's keys do not carry over into a
        // later run.
        cache().release();
    }

    private RedisModelCache cache() {
        // Every call builds a new cache object, so a read through it comes from Redis and not from
        // an earlier instance.
        return new RedisModelCache(provider, billType, pageId);
    }

    private static DynamicObject row(int seq, String material) {
        DynamicObject row = new DynamicObject(entryType);
        row.set("seq", seq);
        row.set("material", material);
        // qty is seq times ten, so row(3, ...) holds 30; the qty assertions below rely on this.
        row.set("qty", seq * 10);
        return row;
    }

    /** Stores a bill whose entry holds rows m1..mN, paged as info says (null: not paged). */
    private RedisModelCache store(int rows, EntryInfo info) {
        DynamicObject bill = new DynamicObject(billType);
        bill.set("billno", "B-1");
        // Rows are numbered after the page's start: with EntryInfo(10, 10, 13) the three rows get
        // seq 11, 12 and 13. The tests show the arguments as start row index, page size and total
        // row count.
        int start = info == null ? 0 : info.getStartRowIndex();
        if (info != null) {
            bill.getDataEntityState().setEntryInfo("entry", info);
        }
        for (int i = 1; i <= rows; i++) {
            ((DynamicObjectCollection) bill.get("entry")).add(row(start + i, "m" + i));
        }
        RedisModelCache cache = cache();
        cache.storeAll(bill);
        return cache;
    }

    /** The materials of the stored entry, read by a fresh cache of the page. */
    private String materials() {
        return text(cache().getAll().get("entry"), "material");
    }

    private static String text(Object rows, String name) {
        return ((List<?>) rows).stream().map(row -> String.valueOf(((DynamicObject) row).get(name))).collect(Collectors.joining(","));
    }

    private List<String> entryList() {
        // The range 0 to -1 returns the whole list stored for the entry.
        return redis.lrange("formmodel:1001.bill.entry." + pageId, 0, -1);
    }

    @Test
    void storeAllWritesRootAndEntryListsOnBothPathsAlike() {
        store(3, null);
        // Storing two rows after three checks that a later store shortens the list instead of
        // leaving the old third row behind.
        store(2, null);
        List<String> byLua = entryList();
        assertTrue(redis.ttl("formmodel:1001.bill.entry." + pageId) > 0);
        // The same two stores with this property set to false must leave exactly the same list as
        // the default path.
        System.setProperty("redismodelcache.enablelua", "false");
        try {
            store(3, null);
            store(2, null);
        } finally {
            // Cleared in finally so later tests run on the default path even if a store fails.
            System.clearProperty("redismodelcache.enablelua");
        }
        assertEquals(2, byLua.size());
        assertEquals(byLua, entryList());
        assertEquals("m1,m2", materials());
        assertEquals("B-1", cache().getRootDataEntity().get("billno"));
    }

    @Test
    void missingPageThrowsPageCacheInvalidAndIsNotThere() {
        RedisModelCache cache = cache();
        assertFalse(cache.isExistDataEntity());
        KDException e = assertThrows(KDException.class, cache::getRootDataEntity);
        assertEquals("bos.pageCacheInvalid", e.getErrorCode().getCode());
        // The message must name the missing page by account, form and page id.
        assertTrue(e.getMessage().contains("1001.bill." + pageId), e.getMessage());
        store(1, null);
        assertTrue(cache().isExistDataEntity());
    }

    @Test
    void entryRowIsNumberedFromRowIndexAndNullOutsideTheList() {
        // The stored rows sit at indexes 10 to 12, so index 11 is the second row (m2, seq 12), and
        // 9 and 13 fall outside and return null.
        RedisModelCache cache = store(3, new EntryInfo(10, 10, 13));
        DynamicObject row = cache.getEntryRowDataEntity("entry", 11);
        assertEquals("m2", row.get("material"));
        assertEquals(12, row.get("seq"));
        // A loaded row hangs under the same root object the cache hands out, not under a copy.
        assertSame(cache.getRootDataEntity(), row.getParent());
        assertNull(cache.getEntryRowDataEntity("entry", 9));
        assertNull(cache.getEntryRowDataEntity("entry", 13));
    }

    @Test
    void rowRangeIsNumberedFromItsStartRowIndex() {
        RedisModelCache cache = store(5, null);
        // The end index is exclusive: 2 to 4 yields the rows at indexes 2 and 3, m3 and m4.
        List<DynamicObject> rows = cache.getEntryRowDataEntities("entry", 2, 4);
        assertEquals("m3,m4", text(rows, "material"));
        assertEquals("3,4", text(rows, "seq"));
        assertSame(cache.getRootDataEntity(), rows.get(0).getParent());
    }

    @Test
    void wholeEntryLoadsIntoTheRootCollection() {
        RedisModelCache cache = store(3, new EntryInfo(10, 10, 13));
        DynamicObjectCollection rows = cache.getEntryRowDataEntities(entryProp);
        // The returned collection is the root's own entry collection, so the qty edit on its third
        // row is written by storeChanged, giving 110,120,7.
        assertSame(cache.getRootDataEntity().get("entry"), rows);
        assertEquals("11,12,13", text(rows, "seq"));
        rows.get(2).set("qty", 7);
        cache.storeChanged();
        assertEquals("110,120,7", text(cache().getAll().get("entry"), "qty"));
    }

    @Test
    void getAllReturnsEntriesWithLocaleAndBasedataFromTheRoot() {
        DynamicObject bill = new DynamicObject(billType);
        DynamicObject zh = new DynamicObject(nameType);
        zh.set("localeid", "zh_CN");
        zh.set("text", "订单");
        ((DynamicObjectCollection) bill.get("name")).add(zh);
        DynamicObject tag = new DynamicObject(tagsType);
        tag.set("basedataid", "T7");
        ((DynamicObjectCollection) bill.get("tags")).add(tag);
        ((DynamicObjectCollection) bill.get("entry")).add(row(21, "m1"));
        bill.getDataEntityState().setEntryInfo("entry", new EntryInfo(20, 10, 21));
        // The removed-items flag is stored with the root and must come back set from getAll.
        bill.getDataEntityState().setRemovedItems(true);
        cache().storeAll(bill);
        DynamicObject all = cache().getAll();
        assertEquals("订单", text(all.get("name"), "text"));
        assertEquals("T7", text(all.get("tags"), "basedataid"));
        assertEquals("m1", text(all.get("entry"), "material"));
        assertEquals("21", text(all.get("entry"), "seq"));
        assertEquals(10, all.getDataEntityState().getEntryInfo("entry").getPageSize());
        assertTrue(all.getDataEntityState().getRemovedItems());
    }

    @Test
    void rowCountFollowsTheLoadedPage() {
        // Without entry info the count is the list size; with info it is the total from the info,
        // 13.
        assertEquals(3, store(3, null).getEntryRowCount("entry"));
        assertEquals(13, store(3, new EntryInfo(10, 10, 13)).getEntryRowCount("entry"));
        RedisModelCache middle = store(3, new EntryInfo(0, 3, 100));
        // A page holding rows 0 to 2 of 100 gains two appended rows, so the count becomes 102.
        middle.appendEntryRows("entry", new DynamicObject[]{row(4, "m4"), row(5, "m5")});
        assertEquals(102, middle.getEntryRowCount("entry"));
    }

    @Test
    void changedRootAndRowsAreWrittenBackOneByOneOrInOneRewrite() {
        // Runs once with 2 and once with 6 of the 7 rows edited; both runs must store the same
        // kind of result.
        for (int changed : new int[]{2, 6}) {
            RedisModelCache cache = store(7, null);
            cache.getRootDataEntity().set("billno", "B-" + changed);
            for (int i = 0; i < changed; i++) {
                cache.getEntryRowDataEntity("entry", i).set("qty", i);
            }
            // Reading row 6 without changing it must not alter its stored qty of 70.
            cache.getEntryRowDataEntity("entry", 6);
            assertTrue(cache.isChanged());
            cache.storeChanged();
            assertFalse(cache.isChanged());
            DynamicObject all = cache().getAll();
            assertEquals("B-" + changed, all.get("billno"));
            // Edited rows hold their index as qty and the rest keep seq times ten: with 2 edited,
            // 0,1,30,40,50,60,70.
            String expected = changed == 2 ? "0,1,30,40,50,60,70" : "0,1,2,3,4,5,70";
            assertEquals(expected, text(all.get("entry"), "qty"));
        }
    }

    @Test
    void appendAndInsertPlaceRowsInOrder() {
        RedisModelCache cache = store(2, null);
        cache.appendEntryRows("entry", new DynamicObject[]{row(3, "m3")});
        // Inserting at index 1 of m1,m2,m3 places a and b before m2, giving m1,a,b,m2,m3.
        cache.insertEntryRows("entry", 1, new DynamicObject[]{row(2, "a"), row(3, "b")});
        assertEquals(5, cache.getEntryRowCount("entry"));
        assertEquals("m1,a,b,m2,m3", materials());
    }

    @Test
    void deletedRowsAreMergedIntoRunsAndSetTheRemovedFlag() {
        RedisModelCache cache = store(8, null);
        cache.delEntryRow("entry", 7);
        // The indexes are given unsorted. After m8 is dropped, removing indexes 1, 2, 4 and 5 from
        // m1..m7 leaves m1,m4,m7.
        cache.delEntryRows("entry", new int[]{5, 1, 2, 4});
        cache.storeChanged();
        assertEquals("m1,m4,m7", materials());
        assertTrue(cache().getRemovedItemFlag());
    }

    @Test
    void blockMovesInOrderAndNotIntoItself() {
        RedisModelCache cache = store(5, null);
        // The block of rows 0 to 1 (m1, m2) moves to sit before the row first at index 4 (m5),
        // giving m3,m4,m1,m2,m5.
        cache.moveEntryBlockRows("entry", 0, 2, 4);
        assertEquals("m3,m4,m1,m2,m5", materials());
        // A target of 2 lies inside the block 1 to 3, so the move is refused with a KDException.
        assertThrows(KDException.class, () -> cache.moveEntryBlockRows("entry", 1, 3, 2));
    }

    @Test
    void swapExchangesTwoRows() {
        store(3, null).swapEntryRow("entry", 0, 2);
        assertEquals("m3,m2,m1", materials());
    }

    @Test
    void clearingAnEntryWithLoadedRowsSetsTheRemovedFlag() {
        RedisModelCache cache = store(3, null);
        // Loads a row first; the test expects clearing an entry with a loaded row to set the
        // removed flag.
        cache.getEntryRowDataEntity("entry", 0);
        cache.deleteEntryData("entry");
        assertEquals(0, cache.getEntryRowCount("entry"));
        assertTrue(cache.getRemovedItemFlag());
        assertEquals("", materials());
    }

    @Test
    void storeEntryReplacesTheRowsAndKeepsEditsOfOtherEntries() {
        RedisModelCache cache = store(3, null);
        cache.getEntryRowDataEntity("entry", 0).set("qty", 5);
        // The entry to replace is chosen by the collection's type, so this fills "other" and
        // leaves "entry" alone.
        DynamicObjectCollection others = new DynamicObjectCollection(otherType, null);
        others.add(new DynamicObject(otherType));
        cache.storeEntry(others);
        cache.storeChanged();
        // The qty 5 edited on the first entry row before storeEntry must still be written by
        // storeChanged.
        assertEquals("5,20,30", text(cache().getAll().get("entry"), "qty"));
        assertEquals(1, cache.getEntryRowCount("other"));
        DynamicObjectCollection rows = new DynamicObjectCollection(entryType, null);
        rows.add(row(1, "x"));
        cache.storeEntry(rows);
        assertEquals(1, cache.getEntryRowCount("entry"));
        assertEquals("x", materials());
    }

    @Test
    void removedItemFlagIsKeptWithTheRoot() {
        RedisModelCache cache = store(1, null);
        assertFalse(cache.getRemovedItemFlag());
        cache.setRemovedItemFlag(true);
        cache.storeChanged();
        assertTrue(cache().getRemovedItemFlag());
    }

    @Test
    void expireAfterSetsTheTimeoutOfEveryKey() {
        store(1, null).expireAfter(50);
        for (String key : new String[]{"formmodel:1001.bill." + pageId, "formmodel:1001.bill.entry." + pageId}) {
            long ttl = redis.ttl(key);
            // After a 50 second expiry both the root key and the entry key must hold a TTL in the
            // range 41 to 50.
            assertTrue(ttl > 40 && ttl <= 50, key + " " + ttl);
        }
    }

    @Test
    void releaseRemovesEveryKey() {
        store(2, null).release();
        // No key ending with this page id may remain, and a fresh cache must report the page as
        // absent.
        assertTrue(redis.keys("formmodel:*" + pageId).isEmpty());
        assertFalse(cache().isExistDataEntity());
    }
}
