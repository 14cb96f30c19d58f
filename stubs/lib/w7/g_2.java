// Stand-in for a shrunk runtime type that can't be had: a function that may suspend.
package w7;

public interface g_2<R> {
    boolean isSuspend();
}
