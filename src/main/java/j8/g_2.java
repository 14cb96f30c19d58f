package j8;

import kotlin.Unit;

/**
 * V is unused. The result type is always Unit.
 */
public interface g_2<V> extends f_2<Unit> {
}
