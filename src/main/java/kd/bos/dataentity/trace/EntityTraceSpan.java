package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * One traced call: it keeps its tags and writes them with each event as a debug line. Realtime
 * tracing is off unless the system property entitytracer.realtime is true.
 */
public class EntityTraceSpan {
    private static final Log log = LogFactory.getLog(EntityTraceSpan.class);
    private final String type;
    private final String method;
    private final Map<String, Object> tags = new LinkedHashMap<>();

    EntityTraceSpan(String type, String method) {
        this.type = type;
        this.method = method;
    }

    public boolean isRealtime() {
        // Read on every call, so changing the system property takes effect at once.
        return Boolean.getBoolean("entitytracer.realtime");
    }

    public void addTag(String name, String value) {
        tags.put(name, value);
    }

    public void addLocaleTag(String name, Object value) {
        // Uses the same map as addTag, so a locale tag with an existing name replaces that tag.
        tags.put(name, value);
    }

    public void fireEvent(String event) {
        // Logs the tags as they stand now; tags added later appear only in later events.
        log.debug("{}.{} event={} tags={}", type, method, event, tags);
    }

    public void close() {
        // Clearing leaves the span usable, and later events log an empty tag map.
        tags.clear();
    }
}
