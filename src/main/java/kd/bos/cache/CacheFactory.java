package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisPooled;

/**
 * Hands out one cache per region, all over one pooled connection to the Redis server named by the
 * system property cache.redis.address (host:port, default 127.0.0.1:6379).
 */
public class CacheFactory {
    /**
     * The common factory is built when the class loads, so cache.redis.address must be set before
     * then.
     */
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();
    private final JedisPooled jedis = new JedisPooled(HostAndPort.from(System.getProperty("cache.redis.address", "127.0.0.1:6379")));

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        // The same region name always returns the first cache made for it; policy does not affect
        // the result.
        return regions.computeIfAbsent(region, name -> new RedisSessionlessCache(name, jedis));
    }
}
