/*
 * Immutable holder for two int colors, with shared default pairs for normal and disabled text.
 */
package de.ixlavan.sophia.util;

public class ColorPair {

    public static final ColorPair DEFAULT_TEXT_COLORS = new ColorPair(0xffffffff, 0xff999999);
    /**
     * Both entries are equal, so either one gives the same color.
     */
    public static final ColorPair DEFAULT_DISABLED_TEXT_COLORS = new ColorPair(0xff858585, 0xff858585);

    public final int first;
    public final int second;

    public ColorPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
