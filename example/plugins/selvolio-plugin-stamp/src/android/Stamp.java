/*
 * Returns the current wall-clock time in milliseconds.
 */
package selvolio.stamp;

public class Stamp {
    public static long now() { return System.currentTimeMillis(); }
}
