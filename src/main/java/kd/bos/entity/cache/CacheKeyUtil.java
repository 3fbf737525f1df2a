package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {
    public static String getAcctId() {
        // RequestContext.set must be called first on this thread; otherwise get returns null and
        // this call fails.
        return RequestContext.get().getAccountId();
    }

    /**
     * Seconds a page stays cached: the system property pagecache.timeout, 3600 by default.
     */
    public static int getPageCacheKeyTimeout() {
        return Integer.getInteger("pagecache.timeout", 3600);
    }
}
