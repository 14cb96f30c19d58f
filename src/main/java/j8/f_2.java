package j8;

import kotlin.Function;
import kotlin.reflect.KCallable;

/**
 * Redeclares isSuspend, which KCallable supplies.
 */
public interface f_2<R> extends KCallable<R>, Function<R> {
    @Override
    boolean isSuspend();
}
