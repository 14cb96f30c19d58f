// Stand-in for a shrunk runtime type that can't be had: a function of no arguments.
package d8;

public interface a_2<R> {
}
