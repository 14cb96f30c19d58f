// Stand-in for a shrunk runtime type that can't be had: a callable.
package j8;

public interface b_2<R> extends a_2 {
    boolean isSuspend();
}
