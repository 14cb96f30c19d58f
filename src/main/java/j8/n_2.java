/*
 * Four constants with ordinals PUBLIC 0, PROTECTED 1, INTERNAL 2 and PRIVATE 3.
 */
package j8;

public enum n_2 {
    PUBLIC,

    PROTECTED,

    INTERNAL,

    PRIVATE;
}
