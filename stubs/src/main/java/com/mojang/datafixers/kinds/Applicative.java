// Stand-in for Mojang DataFixerUpper's com.mojang.datafixers.kinds.Applicative (DataFixerUpper can't be had here).
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

/**
 * Combines several F-values into one by a function of their contents. (Plain form: the parts come
 * as a list and the function receives their contents as an array, in order.)
 */
public interface Applicative<F extends K1, Mu extends Applicative.Mu> extends K1 {
    interface Mu extends K1 {
    }

    <A> App<F, A> point(A a);

    <R> App<F, R> combine(List<App<F, ?>> parts, Function<Object[], R> function);
}
