/*
 * Keeps one cache region in Redis: each method prefixes its key and calls Jedis, while insertList,
 * removeListObject and removeListObjects all splice through one Lua script run by eval, so the
 * read, trim and pushes of an edit happen as one server-side step.
 */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import redis.clients.jedis.JedisPooled;

/**
 * A cache region kept in Redis. Every key is prefixed with the region name and a colon.
 */
class RedisSessionlessCache implements DistributeSessionlessCache {
    /**
     * Replaces ARGV[2] elements from position ARGV[1] with ARGV[3..], keeping the key's expiry.
     */
    private static final String SPLICE = "local s, n = tonumber(ARGV[1]), tonumber(ARGV[2])\n"
            + "local ttl = redis.call('pttl', KEYS[1])\n"
            + "local tail = redis.call('lrange', KEYS[1], s + n, -1)\n"
            + "if s == 0 then redis.call('del', KEYS[1]) else redis.call('ltrim', KEYS[1], 0, s - 1) end\n"
            + "for i = 3, #ARGV do redis.call('rpush', KEYS[1], ARGV[i]) end\n"
            + "for _, v in ipairs(tail) do redis.call('rpush', KEYS[1], v) end\n"
            + "if ttl > 0 then redis.call('pexpire', KEYS[1], ttl) end\n";
    /**
     * Region name plus a colon, so region page and key x become page:x.
     */
    private final String prefix;
    private final JedisPooled jedis;

    RedisSessionlessCache(String region, JedisPooled jedis) {
        this.prefix = region + ":";
        this.jedis = jedis;
    }

    /**
     * Every key sent to Redis goes through here, including the KEYS[1] handed to eval scripts.
     */
    private String key(String key) {
        return prefix + key;
    }

    @Override
    public String get(String key) {
        return jedis.get(key(key));
    }

    @Override
    public void put(String key, String value, int timeout) {
        jedis.setex(key(key), timeout, value);
    }

    @Override
    public void remove(String key) {
        jedis.del(key(key));
    }

    @Override
    public void remove(String[] keys) {
        // DEL needs at least one key, so an empty array sends nothing.
        if (keys.length > 0) {
            jedis.del(Arrays.stream(keys).map(this::key).toArray(String[]::new));
        }
    }

    @Override
    public void expireAfter(String key, int timeout) {
        jedis.expire(key(key), timeout);
    }

    @Override
    public String[] getList(String key) {
        // Range 0 to -1 is the whole list; a missing key gives an empty array.
        return jedis.lrange(key(key), 0, -1).toArray(new String[0]);
    }

    @Override
    public String[] getList(String key, int start, int count) {
        // With count 0 and start 0 the end below would be -1, which Redis reads as the last
        // element, returning the whole list instead of nothing.
        if (count <= 0) {
            return new String[0];
        }
        // Redis end indexes are inclusive: start 2, count 3 asks for 2 to 4, and 1L keeps the sum
        // a long.
        return jedis.lrange(key(key), start, start + count - 1L).toArray(new String[0]);
    }

    @Override
    public String getListObject(String key, int index) {
        return jedis.lindex(key(key), index);
    }

    @Override
    public int getListLength(String key) {
        // LLEN returns a long, narrowed to int here.
        return (int) jedis.llen(key(key));
    }

    @Override
    public void addList(String key, String[] values) {
        jedis.rpush(key(key), values);
    }

    @Override
    public void addList(String key, String[] values, int timeout) {
        // The expiry is set after the push and covers the whole list, not just the new values.
        addList(key, values);
        expireAfter(key, timeout);
    }

    @Override
    public void insertList(String key, int index, String[] values) {
        // Count 0 removes nothing, so the values land before position index.
        splice(key, index, 0, values);
    }

    @Override
    public void setListObject(String key, int index, String value) {
        jedis.lset(key(key), index, value);
    }

    @Override
    public void removeListObject(String key, int index) {
        splice(key, index, 1);
    }

    @Override
    public void removeListObjects(String key, int start, int count) {
        splice(key, start, count);
    }

    /**
     * Example: list [a,b,c,d], start 1, count 2, values [x] gives tail [d], LTRIM 0 0 leaves [a],
     * then x and d are pushed: [a,x,d]. Start 0 deletes the key because LTRIM 0 -1 would keep
     * everything.
     */
    private void splice(String key, int start, int count, String... values) {
        List<String> args = new ArrayList<>(values.length + 2);
        args.add(String.valueOf(start));
        args.add(String.valueOf(count));
        args.addAll(Arrays.asList(values));
        eval(SPLICE, key, args);
    }

    @Override
    public Object eval(String luaScript, String key, List<String> args) {
        // The prefixed key becomes KEYS[1]; args become ARGV without a prefix.
        return jedis.eval(luaScript, Collections.singletonList(key(key)), args);
    }
}
