/*
 * Extends i_2 and Function0 with get(), getDelegate() and a getter callable.
 */
package j8;

import kotlin.jvm.functions.Function0;

public interface j_2<V> extends i_2<V>, Function0<V> {
    V get();

    Object getDelegate();

    j_2.a_2<V> getGetter();

    interface a_2<V> extends i_2.a_2<V>, Function0<V> {
    }
}
