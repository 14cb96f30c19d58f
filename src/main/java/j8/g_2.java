package j8;

import w7.b0_2;

/**
 * V is unused. The result type is always b0_2.
 */
public interface g_2<V> extends f_2<b0_2> {
}
