package j8;

/**
 * Joins e_2, a_2 and d_2. c() returns a String.
 */
public interface c_2<T> extends e_2, a_2, d_2 {
    String c();
}
