// Stand-in for a shrunk runtime type that can't be had: a type projection.
package j8;

public interface l_2 {
}
