package j8;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Adds getSetter to j_2. The setter's result type is Unit.
 */
public interface h_2<V> extends j_2<V>, i_2<V> {
    h_2.a_2<V> getSetter();

    interface a_2<V> extends g_2<V>, Function1<V, Unit> {
    }
}
