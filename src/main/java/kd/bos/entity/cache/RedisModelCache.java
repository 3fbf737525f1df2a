/*
 * Keeps a form page's data model in a distributed cache. The root entity is stored as one
 * serialized string, and each entry (child collection) is stored as a list of serialized rows
 * under its own key. Reads deserialize lazily and keep the objects in memory: the root once, and
 * rows either singly or by range. Edits made to those objects stay local until storeChanged,
 * storeAll or a structural call writes the dirty ones back. Structural calls (append, insert,
 * delete, move, swap) change the cached lists directly, turning page row numbers into list
 * positions with the entry start row index held in the root's entity state. A per-entry row count
 * memo is dropped whenever a list changes.
 */
package kd.bos.entity.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntityDeserializerOption;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.IDataEntityBinder;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RedisModelCache implements IModelCache {
    /**
     * TYPE_NAME and the EVENT_ and PARAM_ constants label the trace spans each public method
     * opens, and the tags and events attached to them.
     */
    private static final String TYPE_NAME = "ModelCache";
    private static final String EVENT_ADD = "add";
    private static final String EVENT_INSERT = "insert";
    private static final String EVENT_REMOVE = "remove";
    private static final String EVENT_REMOVEALL = "removeall";
    private static final String PARAM_ENTRYNAME = "entryName";
    private static final String PARAM_ROWINDEX = "rowIndex";
    private static final String PARAM_BATCHSTART = "batchStart";
    private static final String PARAM_CACHEINDEX = "cacheIndex";
    private static final String PARAM_ROWS_SIZE = "rows.size";
    private static final String PARAM_PROP = "prop";
    private static final String PARAM_ROWS = "rows";
    private static final String LOCK = "_lock";
    /**
     * System property name that enableLua reads first as is, then prefixed with the tenant code
     * and an underscore.
     */
    private static final String REDISMODELCACHE_ENABLELUA = "redismodelcache.enablelua";
    /**
     * Static, so every instance shares one cache client for the "formmodel" region; each instance
     * keeps its data apart only through the page id in its keys.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("formmodel", new DistributeCacheHAPolicy(true, true));
    private String pageId;
    private MainEntityType dt;
    private DynamicObject rootDataEntity;
    /**
     * Per entry name, maps a list position (page row index minus the entry start row) to the row
     * object handed out. storeEntryChaned writes back the changed rows and then drops the map.
     */
    private Map<String, Map<Integer, DynamicObject>> localEntryRowCahe = new HashMap<>();
    /**
     * Memo for getEntryRowCount. It is removed or cleared after any call that changes that entry's
     * cached list.
     */
    private Map<String, Integer> entryRowCountCahe = new HashMap<>();
    private IRefrencedataProvider refProvide;
    private static Log log = LogFactory.getLog(RedisModelCache.class);
    private boolean isLockCache = false;

    /**
     * Stores its arguments only; nothing is read from the cache until the first access.
     */
    public RedisModelCache(IRefrencedataProvider refProvide, MainEntityType dt, String pageId) {
        this.pageId = pageId;
        this.dt = dt;
        this.refProvide = refProvide;
    }

    /**
     * Traces the call, then loads the root with reference data filled in, throwing if the page
     * data is missing.
     */
    @Override
    public DynamicObject getRootDataEntity() {
        EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getRootDataEntity");
        Throwable failure = null;
        try {
            if (span.isRealtime()) {
                span.fireEvent(null);
            }
            return getRootDataEntity(true, true);
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            if (span != null) {
                // When the body has already thrown, a failure while closing the span is attached
                // as suppressed, so the original exception is the one that propagates. Every
                // traced method here repeats this pattern.
                if (failure != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Deserializes the root from the cache on first use and keeps it in rootDataEntity until
     * storeChanged, storeAll or release clears the field.
     */
    private DynamicObject getRootDataEntity(boolean loadRefdata, boolean throwError) {
        if (rootDataEntity == null) {
            String strMain = cache.get(getRootCacheKey());
            // A missing or empty string means the page was never stored or its key expired;
            // throwError chooses between returning null and throwing a KDException that carries
            // the key.
            if (StringUtils.isEmpty(strMain)) {
                if (!throwError) {
                    return null;
                } else
                    throw new KDException(new ErrorCode("bos.pageCacheInvalid",
                            ResManager.loadKDString("页面未初始化或者已经过期，请重新打开---从缓存读取模型数据失败,键值:%s", "RedisModelCache_0", "bos-entity-core")), new Object[]{getRootCacheKey()});
            }
            DataEntityDeserializerOption option = new DataEntityDeserializerOption();
            // Keeps the entity state, which carries the entry start row indexes and entry info
            // that later calls use to map row numbers.
            option.setIncludeDataEntityState(true);
            rootDataEntity = DataEntitySerializer.deSerializerFromString(strMain, dt, option);
            // getAll passes false here and fills reference data once, after the entries are
            // attached.
            if (loadRefdata)
                refProvide.fillReferenceData(new Object[]{rootDataEntity}, dt);

        }
        return rootDataEntity;
    }

    private String getRootCacheKey() {
        // Gives "account.entityName.pageId"; entry keys insert the entry name before the page id.
        return String.format("%s.%s.%s", CacheKeyUtil.getAcctId(), dt.getName(), this.pageId);
    }

    /**
     * Loads the root if needed, so it throws when the page data is missing.
     */
    public Boolean getRemovedItemFlag() {
        return getRootDataEntity().getDataEntityState().getRemovedItems();
    }

    @Override
    public void setRemovedItemFlag(Boolean b) {
        // Null and false are ignored; only true is recorded. Setting bit 0 of the last-dirty set
        // makes the root count as dirty, so storeChanged writes it back.
        if (b != null && b) {
            getRootDataEntity().getDataEntityState().setRemovedItems(b);
            getRootDataEntity().getLastDirty().set(0, true);
        }
    }

    public void saveRemovedItemFlag() {
    }

    private String getEntryCacheKey(String entryKey) {
        // Gives "account.entityName.entryName.pageId", one list key per entry.
        return String.format("%s.%s.%s.%s", CacheKeyUtil.getAcctId(), dt.getName(), entryKey, this.pageId);
    }

    /**
     * Returns null when the root is missing, when the row lies before the entry's start row, or
     * when the list has no element at that position.
     */
    @Override
    public DynamicObject getEntryRowDataEntity(String entryName, int rowIndex) {
        EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getEntryRowDataEntity");
        Throwable failure = null;
        try {
            if (span.isRealtime()) {
                span.addTag(PARAM_ENTRYNAME, entryName);
                span.addTag(PARAM_ROWINDEX, String.valueOf(rowIndex));
                span.fireEvent(null);
            }
            ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryName);
            DynamicObject ret = null;
            // throwError is false, so an expired page yields null here instead of an exception.
            DynamicObject rootEntity = getRootDataEntity(true, false);
            if (rootEntity == null)
                return null;
            //分录的起始行号
            int start = rootEntity.getDataEntityState().getEntryStartRowIndex(entryName);
            //实际的行号
            int index = rowIndex - start;
            // For example, start 20 and rowIndex 25 give list position 5; a rowIndex of 19 gives
            // -1 and returns null.
            if (index < 0)
                return null;
            Map<Integer, DynamicObject> mapRows = localEntryRowCahe.get(prop.getName());
            if (mapRows == null) {
                mapRows = new HashMap<>();
                localEntryRowCahe.put(prop.getName(), mapRows);
            } else if (mapRows.size() > 0) {
                // Returning the remembered object means edits already made to it are seen and are
                // not lost to a fresh copy.
                ret = mapRows.get(index);
            }
            if (ret == null) {
                String strRow = cache.getListObject(getEntryCacheKey(prop.getName()), index);
                // A blank result means the position is past the end of the cached list, so nothing
                // is remembered.
                if (StringUtils.isNotBlank(strRow)) {
                    DataEntityDeserializerOption option = new DataEntityDeserializerOption();
                    option.setIncludeDataEntityState(true);
                    ret = DataEntitySerializer.deserializerFromListString(prop.getItemType(), strRow, option);
                    // seq is one-based on the page row index, so rowIndex 25 gets seq 26 whatever
                    // the start row is.
                    ret.set("seq", rowIndex + 1);
                    ret.setParent(getRootDataEntity());
                    refProvide.fillReferenceData(new Object[]{ret}, prop.getItemType());
                    // Remembering the row lets storeChanged find and write back any later edits to
                    // it.
                    mapRows.put(index, ret);
                }
            }
            return ret;
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            if (span != null) {
                if (failure != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Reads the page rows from startRowIndex up to, but not including, endRowIndex.
     */
    @Override
    public List<DynamicObject> getEntryRowDataEntities(String entryName, int startRowIndex, int endRowIndex) {
        EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getEntryRowDataEntities");
        Throwable failure = null;
        try {
            if (span.isRealtime()) {
                span.addTag(PARAM_ENTRYNAME, entryName);
                span.addTag("startRowIndex", String.valueOf(startRowIndex));
                span.addTag("endRowIndex", String.valueOf(endRowIndex));
                span.fireEvent(null);
            }
            //分录的开始行号
            int start = getRootDataEntity().getDataEntityState().getEntryStartRowIndex(entryName);
            // Writes back pending edits first so the list read below reflects them. This also
            // clears the root, which getRootDataEntity reloads further down. Rows returned by this
            // method are not put into localEntryRowCahe, so storeChanged does not write back edits
            // made to them.
            storeChanged();
            ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryName);
            // For example, start 20, startRowIndex 30 and endRowIndex 40 read 10 elements from
            // list position 10.
            String[] strRows = cache.getList(getEntryCacheKey(prop.getName()), startRowIndex - start, endRowIndex - startRowIndex);
            List<DynamicObject> cols = new ArrayList<>();
            DataEntityDeserializerOption option = new DataEntityDeserializerOption();
            option.setIncludeDataEntityState(true);
            DataEntitySerializer.deserializerFromListString(cols, prop.getItemType(), strRows, option);
            IDataEntityType itemType = prop.getItemType();
            //设置parent属性
            if (((EntryType) prop.getItemType()).isRefParentProperty()) {
                DynamicObject parentObj = getRootDataEntity();
                for (DynamicObject dataEntity : cols) {
                    dataEntity.setParent(parentObj);
                }
            }
            //fillReferenceData
            refProvide.fillReferenceData(cols.toArray(new Object[cols.size()]), itemType);
            // Rows are numbered from startRowIndex, as getEntryRowDataEntity numbers them.
            return setSeq(startRowIndex, cols, itemType);
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            if (span != null) {
                if (failure != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Writes one-based seq values from start: start 30 over 10 rows gives 31 to 40. It does
     * nothing when the item type has no seq property.
     */
    private List<DynamicObject> setSeq(int start, List<DynamicObject> cols, IDataEntityType itemType) {
        IDataEntityProperty propSeq = itemType.getProperties().get("seq");
        if (propSeq != null) {
            for (int i = 0; i < cols.size(); i++) {
                propSeq.setValueFast(cols.get(i), start + i + 1);
            }
        }
        return cols;
    }

    /**
     * cols must be non-empty, because the first row's seq decides where the rows sit in the local
     * map.
     */
    @Override
    public void appendEntryRows(String entryName, DynamicObject[] cols) {
        EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "appendEntryRows");
        Throwable failure = null;
        try {
            span.addTag(PARAM_ENTRYNAME, entryName);
            span.addTag(PARAM_ROWS_SIZE, String.valueOf(cols.length));
            ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryName);
            // 1.保存分录行对象 2.数据保存到缓存
            Map<Integer, DynamicObject> mapRows = localEntryRowCahe.get(prop.getName());
            if (mapRows == null) {
                mapRows = new HashMap<>(16);
                localEntryRowCahe.put(prop.getName(), mapRows);
            }
            //分录的开始行号
            int start = getRootDataEntity().getDataEntityState().getEntryStartRowIndex(entryName);
            // For example, a first seq of 11 with start 0 gives list position 10.
            int startIndex = cols[0].getInt("seq") - 1 - start;
            span.addTag(PARAM_BATCHSTART, String.valueOf(start));
            span.addTag(PARAM_CACHEINDEX, String.valueOf(startIndex));
            for (DynamicObject row : cols) {
                mapRows.put(startIndex, row);
                startIndex++;
            }
            String[] strRows = serializerEntryRows(prop, Arrays.asList(cols));
            // addList appends at the list's tail, so local positions and cache positions agree
            // only when the first row's seq follows the last cached row.
            cache.addList(getEntryCacheKey(prop.getName()), strRows, CacheKeyUtil.getPageCacheKeyTimeout());
            entryRowCountCahe.remove(prop.getName());
            span.addLocaleTag(PARAM_PROP, prop);
            span.addLocaleTag(PARAM_ROWS, strRows);
            span.fireEvent(EVENT_ADD);
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            if (span != null) {
                if (failure != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Inserts rows at a page row index, shifting later rows in the cached list.
     */
    @Override
    public void insertEntryRows(String entryName, int rowIndex, DynamicObject[] cols) {
        EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "insertEntryRows");
        Throwable failure = null;
        try {
            span.addTag(PARAM_ENTRYNAME, entryName);
            span.addTag(PARAM_ROWINDEX, String.valueOf(rowIndex));
            span.addTag(PARAM_ROWS_SIZE, String.valueOf(cols.length));
            ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryName);
            // Writes back pending edits on this entry while positions are still unshifted; this
            // also drops the entry's local map.
            storeEntryChaned(prop);
            //分录的开始行号
            int start = getRootDataEntity().getDataEntityState().getEntryStartRowIndex(entryName);
            int startIndex = rowIndex - start;
            span.addTag(PARAM_BATCHSTART, String.valueOf(start));
            span.addTag(PARAM_CACHEINDEX, String.valueOf(startIndex));
            //根据新插入的行创建映射关系
            Map<Integer, DynamicObject> mapRows = new HashMap<>(16);
            localEntryRowCahe.put(prop.getName(), mapRows);
            for (DynamicObject row : cols) {
                mapRows.put(startIndex, row);
                startIndex++;
            }
            //数据保存到缓存
            String[] strRows = serializerEntryRows(prop, Arrays.asList(cols));
            cache.insertList(getEntryCacheKey(prop.getName()), rowIndex - start, strRows);
            // insertList takes no timeout, so the key's expiry is refreshed separately.
            cache.expireAfter(getEntryCacheKey(prop.getName()), CacheKeyUtil.getPageCacheKeyTimeout());
            entryRowCountCahe.remove(prop.getName());
            span.addLocaleTag(PARAM_PROP, prop);
            span.addLocaleTag(PARAM_ROWS, strRows);
            span.fireEvent(EVENT_INSERT);
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            if (span != null) {
                if (failure != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * A negative rowIndex removes nothing and sets no flag, but still writes back pending edits
     * and fires the remove event.
     */
    public void delEntryRow(String entryName, int rowIndex) {
        EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "delEntryRow");
        Throwable failure = null;
        try {
            span.addTag(PARAM_ENTRYNAME, entryName);
            span.addTag(PARAM_ROWINDEX, String.valueOf(rowIndex));
            ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryName);
            if (rowIndex >= 0)
                setRemovedItemFlag(true);
            // Pending edits are written back before removal, because removing a row shifts the
            // positions the local map uses.
            storeEntryChaned(prop);
            if (rowIndex >= 0) {
                //分录的开始行号
                int start = getRootDataEntity().getDataEntityState().getEntryStartRowIndex(entryName);
                span.addTag(PARAM_BATCHSTART, String.valueOf(start));
                span.addTag(PARAM_CACHEINDEX, String.valueOf(rowIndex - start));
                cache.removeListObject(getEntryCacheKey(prop.getName()), rowIndex - start);
                entryRowCountCahe.remove(prop.getName());
            }
            span.addLocaleTag(PARAM_PROP, prop);
            span.fireEvent(EVENT_REMOVE);
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            if (span != null) {
                if (failure != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * An empty array does nothing at all, which keeps getRemoveItems from reading past its input.
     */
    @Override
    public void delEntryRows(String entryName, int[] rowIndices) {
        EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "delEntryRows");
        Throwable failure = null;
        try {
            span.addTag(PARAM_ENTRYNAME, entryName);
            if (rowIndices.length > 0) {
                span.addTag("rowIndices", "[" + StringUtils.join(rowIndices, ",") + "]");
                setRemovedItemFlag(true);
                ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryName);
                storeEntryChaned(prop);
                ArrayList<int[]> removeItems = getRemoveItems(rowIndices);
                //分录的开始行号
                int start = getRootDataEntity().getDataEntityState().getEntryStartRowIndex(entryName);
                //从后往前删除
                for (int i = removeItems.size() - 1; i >= 0; i--) {
                    // Working back to front keeps the positions of earlier ranges valid. With
                    // ranges [2,2] and [5,1], removing 5 first leaves 2 and 3 in place, while
                    // removing 2–3 first would shift row 5 to position 3.
                    int startIndex = removeItems.get(i)[0] - start;
                    int len = removeItems.get(i)[1];
                    cache.removeListObjects(getEntryCacheKey(prop.getName()), startIndex, len);
                }
                entryRowCountCahe.remove(prop.getName());
                span.addTag(PARAM_BATCHSTART, String.valueOf(start));
                span.addLocaleTag(PARAM_PROP, prop);
                span.fireEvent(EVENT_REMOVE);
            }
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            if (span != null) {
                if (failure != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    //行号排序后合并为连续区间，每项为[起始行号, 行数]
    private ArrayList<int[]> getRemoveItems(int[] rowIndices) {
        // Sorts a copy, so the caller's array keeps its order. The input must hold at least one
        // element.
        int[] sortedrows = Arrays.copyOf(rowIndices, rowIndices.length);
        ArrayList<int[]> ret = new ArrayList<>();
        Arrays.sort(sortedrows);
        int index = 0;
        // For example, [9,2,5,3] sorts to [2,3,5,9] and yields [2,2], [5,1], [9,1].
        do {
            int[] removeitem = new int[2];
            removeitem[0] = sortedrows[index];
            int count = 0;
            int first;
            // A value equal to, or one above, the last one taken extends the current run; anything
            // larger starts a new run.
            do {
                count++;
                first = sortedrows[index];
                index++;
            }
            while (index < sortedrows.length && sortedrows[index] <= first + 1);

            removeitem[1] = count;
            ret.add(removeitem);
        } while (index < sortedrows.length);
        return ret;
    }

    /**
     * startIndex and toIndex are used as list positions directly, without subtracting the entry
     * start row.
     */
    @Override
    public void moveEntryBlockRows(String entryName, int startIndex, int len, int toIndex) {
        EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "moveEntryBlockRows");
        Throwable failure = null;
        try {
            span.addTag(PARAM_ENTRYNAME, entryName);
            span.addTag("startIndex", String.valueOf(startIndex));
            span.addTag("len", String.valueOf(len));
            span.addTag("toIndex", String.valueOf(toIndex));
            // Rejects a target strictly inside the moved block: with startIndex 2 and len 3, a
            // toIndex of 3 or 4 throws, while 2 and 5 are accepted.
            if (toIndex > startIndex && toIndex < startIndex + len) {
                throw new KDException(new ErrorCode("bos.",
                        ResManager.loadKDString("从行%s移动%s条数据到行%s错误，目标行号应大于起始行+移动记录数。", "RedisModelCache_2", "bos-entity-core")), new Object[]{startIndex, len, toIndex});
            } else {
                ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryName);
                storeEntryChaned(prop);
                String key = getEntryCacheKey(prop.getName());
                String[] strRows = cache.getList(key, startIndex, len);
                //先删除，再插入（并重设过期时间）
                int targetIndex = toIndex;
                // After the block is removed, positions past it drop by len. So startIndex 2, len
                // 3, toIndex 8 reinserts at 5, and toIndex 5 reinserts at 2, leaving the order
                // unchanged.
                if (toIndex > startIndex) {
                    targetIndex = targetIndex - len;
                }
                cache.removeListObjects(key, startIndex, len);
                cache.insertList(key, targetIndex, strRows);
                cache.expireAfter(key, CacheKeyUtil.getPageCacheKeyTimeout());
            }
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            if (span != null) {
                if (failure != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }

    }

    /**
     * Pending edits are written back first, so the swapped strings include them and no remembered
     * row object is left pointing at the wrong position.
     */
    @Override
    public void swapEntryRow(String entryName, int rowIndex1, int rowIndex2) {
        EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "swapEntryRow");
        Throwable failure = null;
        try {
            span.addTag(PARAM_ENTRYNAME, entryName);
            span.addTag("rowIndex1", String.valueOf(rowIndex1));
            span.addTag("rowIndex2", String.valueOf(rowIndex2));
            ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryName);
            storeEntryChaned(prop);
            //分录的开始行号
            int start = getRootDataEntity().getDataEntityState().getEntryStartRowIndex(entryName);
            String key = getEntryCacheKey(prop.getName());
            // Both strings are read before either write, so neither row is lost.
            String strRow1 = cache.getListObject(key, rowIndex1 - start);
            String strRow2 = cache.getListObject(key, rowIndex2 - start);
            cache.setListObject(key, rowIndex1 - start, strRow2);
            cache.setListObject(key, rowIndex2 - start, strRow1);
            cache.expireAfter(key, CacheKeyUtil.getPageCacheKeyTimeout());
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            if (span != null) {
                if (failure != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Replaces everything cached for the page: the root string first, then every entry list, each
     * list replaced wholesale.
     */
    public void storeAll(DynamicObject dataEntity) {
        EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "storeAll");
        Throwable failure = null;
        try {
            storeRootDataEntity(dataEntity);
            DataEntitySerializerOption option = new DataEntitySerializerOption();
            option.setIncludeComplexProperty(false);
            option.setIncludeCollectionProperty(true);
            option.setIncludeDataEntityState(true);
            List<ICollectionProperty> properties = dt.getProperties().getCollectionProperties(false);
            Map<String, String[]> entryMap = new HashMap<>(properties.size());
            for (ICollectionProperty prop : properties) {
                String key = getEntryCacheKey(prop.getName());
                DynamicObjectCollection cols = (DynamicObjectCollection) prop.getValueFast(dataEntity);
                String[] strRows = DataEntitySerializer.serializerToListString(prop.getItemType(), cols, option);
                entryMap.put(key, strRows);
            }
            // All entry lists are written in one call; with Lua enabled, each key is deleted and
            // refilled in a single script.
            storeEntryByLua(entryMap);
            // In-memory copies are dropped so the next access reads back what was just stored.
            rootDataEntity = null;
            localEntryRowCahe = new HashMap<>();
            entryRowCountCahe = new HashMap<>();
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            if (span != null) {
                if (failure != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Wraps a single key and its rows so they go through the same write path as storeAll.
     */
    private void storeEntryByLua(String key, String[] strRows) {
        Map<String, String[]> entryMap = new HashMap<>();
        entryMap.put(key, strRows);
        storeEntryByLua(entryMap);
    }

    /**
     * Checked in order: a true lightweightdeploy disables Lua, then a true ha.component.enable
     * disables it with a warning, then the global or tenant-specific property decides.
     */
    protected boolean enableLua() {
        String lightWeight = System.getProperty("lightweightdeploy");
        if (StringUtils.isNotBlank(lightWeight) && Boolean.parseBoolean(lightWeight)) {
            return false;
        }
        String ha = System.getProperty("ha.component.enable");
        if (StringUtils.isNotBlank(ha) && Boolean.parseBoolean(ha)) {
            log.warn("ha.component.enable启用，lua模式关闭。");
            return false;
        }
        String enableLua = System.getProperty(REDISMODELCACHE_ENABLELUA);
        if (StringUtils.isBlank(enableLua)) {
            // The tenant-specific property is consulted only when the global one is blank.
            String code = RequestContext.get().getTenantCode();
            enableLua = System.getProperty(code + "_" + REDISMODELCACHE_ENABLELUA);
        }
        // Lua is on when neither property is set; otherwise the property's boolean value decides.
        // For example, "false" turns it off and "yes" also parses to false.
        return StringUtils.isBlank(enableLua) || Boolean.parseBoolean(enableLua);
    }

    private void storeEntryByLua(Map<String, String[]> entryMap) {
        if (enableLua()) {
            for (Map.Entry<String, String[]> keyValue : entryMap.entrySet()) {
                String key = keyValue.getKey();
                String[] strRows = keyValue.getValue();
                StringBuilder lua = new StringBuilder();
                // The script deletes the key and then pushes each ARGV element, so the list is
                // replaced within a single eval. With zero rows, the key simply ends up deleted.
                lua.append("redis.call('del', KEYS[1])\n");
                if (strRows.length > 0) {
                    for (int i = 1; i <= strRows.length; i++) {
                        lua.append("redis.call('rpush', KEYS[1], ARGV[").append(i).append("])");
                    }
                }
                cache.eval(lua.toString(), key, Arrays.asList(strRows));
                // eval sets no expiry itself, so the timeout is applied after each key is written.
                cache.expireAfter(key, CacheKeyUtil.getPageCacheKeyTimeout());
            }
        } else {
            // Without Lua, every key is deleted first and only non-empty row arrays are re-added,
            // so an empty entry leaves its key absent. addList here is called without a timeout.
            cache.remove(entryMap.keySet().toArray(new String[0]));
            for (Map.Entry<String, String[]> keyValue : entryMap.entrySet()) {
                String[] strRows = keyValue.getValue();
                if (strRows.length > 0) {
                    cache.addList(keyValue.getKey(), strRows);
                }
            }
        }
    }

    /**
     * Keys the list by the collection's item type name, which has to equal the entry property name
     * that other methods use for the same entry. The whole row count memo is cleared, not just
     * this entry.
     */
    @Override
    public void storeEntry(DynamicObjectCollection cols) {
        EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "storeEntry");
        Throwable failure = null;
        try {
            DataEntitySerializerOption option = new DataEntitySerializerOption();
            option.setIncludeComplexProperty(false);
            option.setIncludeCollectionProperty(true);
            option.setIncludeDataEntityState(true);
            String[] strRows = DataEntitySerializer.serializerToListString(cols.getDynamicObjectType(), cols, option);
            storeEntryByLua(getEntryCacheKey(cols.getDynamicObjectType().getName()), strRows);
            localEntryRowCahe.remove(cols.getDynamicObjectType().getName());
            entryRowCountCahe.clear();
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            if (span != null) {
                if (failure != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Writes only the root's own fields, leaving out entry collections; those are stored as
     * separate lists.
     */
    private void storeRootDataEntity(DynamicObject dataEntity) {
        EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "storeRootDataEntity");
        Throwable failure = null;
        try {
            DataEntitySerializerOption option = new DataEntitySerializerOption();
            option.setIncludeComplexProperty(false);
            option.setIncludeCollectionProperty(false);
            option.setIncludeDataEntityState(true);

            // Multilingual and multi-select basedata properties are collection-typed but travel
            // inside the root string. For this reason getAll and expireAfter skip them when
            // handling entry lists.
            option.setDataEntityBinder(new IDataEntityBinder() {
                @Override
                public boolean isSerializProperty(IDataEntityProperty prop, DataEntitySerializerOption option) {
                    //多语言属性随主实体一起序列化
                    if (prop instanceof DynamicLocaleProperty) {
                        return true;
                    }
                    //多选基础资料属性随主实体一起序列化
                    if (prop instanceof MulBasedataProp) {
                        return true;
                    }
                    return IDataEntityBinder.super.isSerializProperty(prop, option);
                }
            });

            String main = DataEntitySerializer.serializerToString(dataEntity, option);
            cache.put(getRootCacheKey(), main, CacheKeyUtil.getPageCacheKeyTimeout());
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            if (span != null) {
                if (failure != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Combines the cached list length with the paging data in the root's entry info, then memoizes
     * the result per entry.
     */
    @Override
    public int getEntryRowCount(String entryName) {
        ICollectionProperty prop = (ICollectionProperty) dt.getProperty(entryName);
        Integer count = entryRowCountCahe.get(prop.getName());
        if (count == null) {
            count = cache.getListLength(getEntryCacheKey(prop.getName()));
            EntryInfo entryInfo = getRootDataEntity().getDataEntityState().getEntryInfo(entryName);
            if (entryInfo != null && entryInfo.getRowCount() != null) {
                //要判断一下是否最后一页，如果本来加载的entry列表高度包含最后一页，返回的行数应该+startRowIndex
                if (entryInfo.getStartRowIndex() + entryInfo.getPageSize() >= entryInfo.getRowCount()) {
                    count = entryInfo.getStartRowIndex() + count;
                }
                //加载的可能是一页entry数据
                else {
                    // Only one page is cached, so the page's original size is swapped for what the
                    // cache holds now. For example, row count 500, page size 50 and 52 cached rows
                    // give 502.
                    count = entryInfo.getRowCount() + count - entryInfo.getPageSize();
                }
            }
            log.info("rootCacheKey:{}", getRootCacheKey());
            entryRowCountCahe.put(prop.getName(), count);
        }
        return count;
    }

    /**
     * Writes back the root if it is dirty and every entry that has remembered rows, then drops the
     * in-memory copies so the next access reloads them.
     */
    @Override
    public void storeChanged() {
        EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "storeChanged");
        Throwable failure = null;
        try {
            if (rootDataEntity != null && rootDataEntity.getLastDirty().length() > 0) {
                storeRootDataEntity(rootDataEntity);
            }
            // Property names are collected first because storeEntryChaned removes entries from
            // localEntryRowCahe, and doing so while iterating its entrySet would throw
            // ConcurrentModificationException.
            List<ICollectionProperty> entryProps = new ArrayList<>(localEntryRowCahe.size());
            for (Map.Entry<String, Map<Integer, DynamicObject>> entry : localEntryRowCahe.entrySet()) {
                ICollectionProperty prop = (ICollectionProperty) dt.getProperty(entry.getKey());
                entryProps.add(prop);
            }
            for (ICollectionProperty prop : entryProps)
                storeEntryChaned(prop);

            saveRemovedItemFlag();
            rootDataEntity = null;
            localEntryRowCahe = new HashMap<>();
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            if (span != null) {
                if (failure != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Writes back the remembered rows of one entry that are dirty, or that have dirty sub-entry
     * rows, and then forgets the entry's local map.
     */
    private void storeEntryChaned(ICollectionProperty prop) {
        boolean resetExpirationTime;
        Map<Integer, DynamicObject> entry = localEntryRowCahe.get(prop.getName());
        if (entry != null) {
            resetExpirationTime = false;
            Map<Integer, DynamicObject> data = new HashMap<>();
            for (Map.Entry<Integer, DynamicObject> entryRow : entry.entrySet()) {
                DynamicObject rowDataEntity = entryRow.getValue();
                //如果行为修改行，保存。
                if (isEntryRowChanged(rowDataEntity)) {
                    data.put(entryRow.getKey(), rowDataEntity);
                    resetExpirationTime = true;
                }
            }
            // Up to five changed rows are written one position at a time. With more, the whole
            // list is read, patched in memory and rewritten in one step. With none, nothing is
            // written.
            if (data.size() <= 5) {
                for (Map.Entry<Integer, DynamicObject> row : data.entrySet()) {
                    cache.setListObject(getEntryCacheKey(prop.getName()), row.getKey(), serializerEntryRow(prop, row.getValue()));
                }
            } else {
                String[] strRows = cache.getList(getEntryCacheKey(prop.getName()));
                for (Map.Entry<Integer, DynamicObject> row : data.entrySet()) {
                    // The keys are list positions, so each must lie within the cached list's
                    // length.
                    strRows[row.getKey()] = serializerEntryRow(prop, row.getValue());
                }
                String key = getEntryCacheKey(prop.getName());
                storeEntryByLua(key, strRows);
            }
            //只有真实变化了行，才更新超时时间。
            if (resetExpirationTime) {
                cache.expireAfter(getEntryCacheKey(prop.getName()), CacheKeyUtil.getPageCacheKeyTimeout());
            }
        }
        // The map is dropped even when no row changed, so later reads fetch fresh objects from the
        // cache.
        localEntryRowCahe.remove(prop.getName());
    }

    /**
     * A row counts as changed if its own dirty set is non-empty or any row in one of its own
     * collections is dirty.
     */
    private boolean isEntryRowChanged(DynamicObject rowDataEntity) {
        if (rowDataEntity.getLastDirty().length() > 0)
            return true;
        IDataEntityType entryType = rowDataEntity.getDataEntityType();
        List<ICollectionProperty> properties = entryType.getProperties().getCollectionProperties(false);
        for (ICollectionProperty prop : properties) {
            DynamicObjectCollection cols = (DynamicObjectCollection) prop.getValueFast(rowDataEntity);
            for (DynamicObject row : cols) {
                if (row.getLastDirty().length() > 0)
                    return true;
            }
        }

        return false;
    }

    /**
     * Builds the full entity: it writes back pending edits, reloads the root, fills each entry
     * list from the cache, renumbers seq, and then fills reference data once for the whole tree.
     */
    @Override
    public DynamicObject getAll() {
        EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getAll");
        Throwable failure = null;
        try {
            if (span.isRealtime()) {
                span.fireEvent(null);
            }
            storeChanged();
            DynamicObject dataEntity = getRootDataEntity(false, true);
            DataEntityDeserializerOption option = new DataEntityDeserializerOption();
            option.setIncludeDataEntityState(true);
            List<ICollectionProperty> properties = dt.getProperties().getCollectionProperties(false);
            for (ICollectionProperty prop : properties) {
                // Multilingual and multi-select basedata collections are already inside the root
                // string, so they have no list to read.
                if (!(prop instanceof DynamicLocaleProperty) && !(prop instanceof MulBasedataProp)) {
                    DynamicObjectCollection cols = (DynamicObjectCollection) prop.getValueFast(dataEntity);
                    String[] strRows = cache.getList(getEntryCacheKey(prop.getName()));
                    IDataEntityType itemType = prop.getItemType();
                    DataEntitySerializer.deserializerFromListString(cols, itemType, strRows, option);
                    setSeq(cols.getStartRowIndex(), cols, itemType);
                }
            }
            refProvide.fillReferenceData(new Object[]{dataEntity}, dt);
            return dataEntity;
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            if (span != null) {
                if (failure != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Deletes the entry's cached list and any remembered rows. The removed-items flag is set only
     * when rows were remembered.
     */
    @Override
    public void deleteEntryData(String entryName) {
        EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "deleteEntryData");
        Throwable failure = null;
        try {
            ICollectionProperty prop = (ICollectionProperty) dt.getProperty(entryName);
            Map<Integer, DynamicObject> entryRows = localEntryRowCahe.get(prop.getName());
            localEntryRowCahe.remove(prop.getName());
            cache.remove(getEntryCacheKey(prop.getName()));
            if (entryRows != null) {
                entryRows.clear();
                setRemovedItemFlag(true);
            }
            // The count is memoized as 0 rather than removed, so getEntryRowCount answers without
            // reading the cache.
            entryRowCountCahe.put(prop.getName(), 0);
            span.addLocaleTag(PARAM_PROP, prop);
            span.fireEvent(EVENT_REMOVEALL);
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            if (span != null) {
                if (failure != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Fills the root's collection for this entry from the cache only when it is null or empty;
     * otherwise the collection is returned as it stands.
     */
    @Override
    public DynamicObjectCollection getEntryRowDataEntities(EntryProp prop) {
        EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getEntryRowDataEntities");
        Throwable failure = null;
        try {
            if (span.isRealtime()) {
                span.fireEvent(null);
            }
            DynamicObject dataEntity = getRootDataEntity();
            DynamicObjectCollection cols = (DynamicObjectCollection) prop.getValueFast(dataEntity);
            if (cols == null || cols.isEmpty()) {
                // Pending edits on this entry are written back first, so the list read reflects
                // them.
                storeEntryChaned(prop);
                String[] strRows = cache.getList(getEntryCacheKey(prop.getName()));
                IDataEntityType itemType = prop.getItemType();
                DataEntityDeserializerOption option = new DataEntityDeserializerOption();
                option.setIncludeDataEntityState(true);
                DataEntitySerializer.deserializerFromListString(cols, itemType, strRows, option);
                if (cols != null) {
                    refProvide.fillReferenceData(cols.toArray(), cols.getDynamicObjectType());
                    setSeq(cols.getStartRowIndex(), cols, itemType);
                    // The loaded rows are remembered at positions 0 to n-1, so edits to them are
                    // written back by storeChanged.
                    Map<Integer, DynamicObject> entry = new HashMap<>(32);
                    for (int i = 0; i < cols.size(); i++)
                        entry.put(i, cols.get(i));
                    localEntryRowCahe.put(prop.getName(), entry);
                }
            }
            return cols;
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            if (span != null) {
                if (failure != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Deletes the root key and every entry list key for this page, then drops the in-memory root
     * and the local row map.
     */
    @Override
    public void release() {
        EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "release");
        Throwable failure = null;
        try {
            List<String> keys = new ArrayList<>(10);
            keys.add(getRootCacheKey());
            for (ICollectionProperty prop : dt.getProperties().getCollectionProperties(false)) {
                keys.add(getEntryCacheKey(prop.getName()));
            }
            log.info("rootCacheKey:{}", getRootCacheKey());
            cache.remove(keys.toArray(new String[keys.size()]));
            rootDataEntity = null;
            localEntryRowCahe = null;
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            if (span != null) {
                if (failure != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Serializes rows including their own collections and entity state, in the same shape that
     * getEntryRowDataEntity and getAll deserialize.
     */
    private String[] serializerEntryRows(ICollectionProperty prop, List<DynamicObject> cols) {
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(false);
        option.setIncludeCollectionProperty(true);
        option.setIncludeDataEntityState(true);
        return DataEntitySerializer.serializerToListString(prop.getItemType(), cols, option);
    }

    /**
     * Serializes a single row through the list serializer and takes its only element.
     */
    private String serializerEntryRow(ICollectionProperty prop, DynamicObject o) {
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(false);
        option.setIncludeCollectionProperty(true);
        option.setIncludeDataEntityState(true);
        List<DynamicObject> cols = new ArrayList<>(1);
        cols.add(o);
        return DataEntitySerializer.serializerToListString(prop.getItemType(), cols, option)[0];
    }

    /**
     * Checks only objects held in memory: a dirty root, or any remembered entry row found changed
     * by isEntryRowChanged.
     */
    @Override
    public boolean isChanged() {
        if (rootDataEntity != null && rootDataEntity.getLastDirty().length() > 0)
            return true;
        for (Map.Entry<String, Map<Integer, DynamicObject>> entry : localEntryRowCahe.entrySet()) {
            for (Map.Entry<Integer, DynamicObject> entryRow : entry.getValue().entrySet()) {
                DynamicObject rowDataEntity = entryRow.getValue();
                if (isEntryRowChanged(rowDataEntity))
                    return true;
            }
        }
        return false;
    }

    /**
     * Applies the timeout to the root key and to each entry list key, skipping the collections
     * that are stored inside the root string.
     */
    @Override
    public void expireAfter(int timeout) {
        cache.expireAfter(getRootCacheKey(), timeout);
        List<ICollectionProperty> properties = dt.getProperties().getCollectionProperties(false);
        for (ICollectionProperty prop : properties) {
            if (!(prop instanceof DynamicLocaleProperty) && !(prop instanceof MulBasedataProp))
                cache.expireAfter(getEntryCacheKey(prop.getName()), timeout);
        }
    }

    /**
     * True when the root is held in memory or its cached string is not blank; the string is not
     * deserialized.
     */
    @Override
    public boolean isExistDataEntity() {
        if (rootDataEntity != null) {
            return true;
        }
        String strMain = cache.get(getRootCacheKey());
        return StringUtils.isNotBlank(strMain);
    }
}
