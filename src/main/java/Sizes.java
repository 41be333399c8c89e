/**
 * Shares a constant table of six ascending integers, two through seven.
 */
interface Sizes {
    public static final int[] sizes = {2, 3, 4, 5, 6, 7};
}
