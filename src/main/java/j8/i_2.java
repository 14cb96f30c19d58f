package j8;

/**
 * Adds two boolean queries, isConst and isLateinit, to b_2.
 */
public interface i_2<V> extends b_2<V> {
    boolean isConst();

    boolean isLateinit();

    interface a_2<V> extends f_2<V> {
    }
}
