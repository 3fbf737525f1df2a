package kd.bos.cache;

/**
 * The high-availability flags a region is asked for. A single Redis server has no replicas to
 * apply them to, so they are only kept.
 */
public class DistributeCacheHAPolicy {
    private final boolean failover;
    private final boolean replicate;

    /**
     * Both flags are stored as given and nothing reads them back.
     */
    public DistributeCacheHAPolicy(boolean failover, boolean replicate) {
        this.failover = failover;
        this.replicate = replicate;
    }
}
