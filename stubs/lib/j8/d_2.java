// Stand-in for a shrunk runtime type that can't be had: a classifier.
package j8;

public interface d_2 {
}
