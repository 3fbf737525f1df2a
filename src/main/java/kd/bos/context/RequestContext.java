package kd.bos.context;

/**
 * The tenant and account of the request the current thread serves. The caller creates one and sets
 * it before it uses the cache.
 */
public class RequestContext {
    /**
     * Each thread sees only the context it set itself; a thread that never set one gets null.
     */
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private final String tenantCode;
    private final String accountId;

    public RequestContext(String tenantCode, String accountId) {
        this.tenantCode = tenantCode;
        this.accountId = accountId;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    /**
     * The context stays on the thread until it is replaced; passing null makes get return null
     * again.
     */
    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String getAccountId() {
        return accountId;
    }
}
