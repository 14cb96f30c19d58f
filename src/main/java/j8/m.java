/*
 * Three constants with ordinals INVARIANT 0, IN 1 and OUT 2.
 */
package j8;

public enum m {
    INVARIANT,

    IN,

    OUT;
}
