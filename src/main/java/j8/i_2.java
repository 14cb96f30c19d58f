package j8;

import kotlin.reflect.KCallable;

/**
 * Adds two boolean queries, isConst and isLateinit, to KCallable.
 */
public interface i_2<V> extends KCallable<V> {
    boolean isConst();

    boolean isLateinit();

    interface a_2<V> extends f_2<V> {
    }
}
