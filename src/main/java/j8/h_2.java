package j8;

import w7.b0_2;

/**
 * Adds getSetter to j_2. The setter's result type is b0_2.
 */
public interface h_2<V> extends j_2<V>, i_2<V> {
    h_2.a_2<V> getSetter();

    interface a_2<V> extends g_2<V>, d8.l_2<V, b0_2> {
    }
}
