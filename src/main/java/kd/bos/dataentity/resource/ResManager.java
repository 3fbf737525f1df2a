package kd.bos.dataentity.resource;

/**
 * Localized texts. The texts in the source are already in the source language and no resource
 * files are shipped, so the text itself is returned.
 */
public class ResManager {
    /**
     * resourceId and project are not used; callers get text back unchanged.
     */
    public static String loadKDString(String text, String resourceId, String project) {
        return text;
    }
}
