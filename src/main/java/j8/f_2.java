package j8;

/**
 * Redeclares isSuspend, which both b_2 and w7.g_2 supply.
 */
public interface f_2<R> extends b_2<R>, w7.g_2<R> {
    @Override
    boolean isSuspend();
}
