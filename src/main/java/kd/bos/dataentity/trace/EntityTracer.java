/*
 * Creates a new span on each call for a type and method name.
 */
package kd.bos.dataentity.trace;

public class EntityTracer {
    public static EntityTraceSpan create(String type, String method) {
        return new EntityTraceSpan(type, method);
    }
}
