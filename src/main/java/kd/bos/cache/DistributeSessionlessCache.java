package kd.bos.cache;

import java.util.List;

/**
 * A region of a distributed cache: string values and lists under keys. Timeouts are seconds and
 * positions are 0-based list positions.
 */
public interface DistributeSessionlessCache {
    String get(String key);

    /**
     * Replaces any earlier value under the key; timeout is in seconds.
     */
    void put(String key, String value, int timeout);

    void remove(String key);

    void remove(String[] keys);

    void expireAfter(String key, int timeout);

    String[] getList(String key);

    /**
     * Up to count values from start; fewer when the list ends sooner.
     */
    String[] getList(String key, int start, int count);

    String getListObject(String key, int index);

    int getListLength(String key);

    void addList(String key, String[] values);

    /**
     * The timeout applies to the whole list, not only the appended values.
     */
    void addList(String key, String[] values, int timeout);

    void insertList(String key, int index, String[] values);

    void setListObject(String key, int index, String value);

    void removeListObject(String key, int index);

    void removeListObjects(String key, int start, int count);

    /**
     * The key is the script's only key and args become its arguments.
     */
    Object eval(String luaScript, String key, List<String> args);
}
