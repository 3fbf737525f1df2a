package kd.bos.dataentity.utils;

/**
 * String helpers, handed on to commons-lang3.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
