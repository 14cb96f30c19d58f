package j8;

import java.util.List;

import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KClassifier;
import kotlin.reflect.KTypeProjection;

/**
 * b(), d() and e() return a boolean, a list of KTypeProjection and a KClassifier.
 */
public interface k_2 extends KAnnotatedElement {
    boolean b();

    List<KTypeProjection> d();

    KClassifier e();
}
