// Stand-in for a shrunk runtime type that can't be had: an annotated element.
package j8;

public interface a_2 {
}
