package j8;

import java.util.List;

/**
 * b(), d() and e() return a boolean, a list of l_2 and a d_2.
 */
public interface k_2 extends a_2 {
    boolean b();

    List<l_2> d();

    d_2 e();
}
