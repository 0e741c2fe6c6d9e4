/*
 * Holds a single compile-time boolean switch, set to on.
 */
package framework.com.tools.util;

public class LoggerConfig {
    public static final boolean ON = true;
}
