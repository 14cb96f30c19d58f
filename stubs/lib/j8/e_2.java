// Stand-in for a shrunk runtime type that can't be had: a declaration container.
package j8;

public interface e_2 {
}
