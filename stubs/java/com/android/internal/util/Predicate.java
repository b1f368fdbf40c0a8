// Stand-in for Android's hidden com.android.internal.util.Predicate (Fresco 0.12.0 needs it; android-all 15 lacks it).
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
