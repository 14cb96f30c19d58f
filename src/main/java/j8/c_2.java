package j8;

import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KClassifier;
import kotlin.reflect.KDeclarationContainer;

/**
 * Joins KDeclarationContainer, KAnnotatedElement and KClassifier. c() returns a String.
 */
public interface c_2<T> extends KDeclarationContainer, KAnnotatedElement, KClassifier {
    String c();
}
