// Stand-in for a shrunk runtime type that can't be had: the unit value. Only what the project calls.
package w7;

public final class b0_2 {
    public static final b0_2 a = new b0_2();

    private b0_2() {
    }
}
