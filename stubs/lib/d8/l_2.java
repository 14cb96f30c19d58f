// Stand-in for a shrunk runtime type that can't be had: a function of one argument.
package d8;

public interface l_2<P, R> {
}
