/* Stand-in helper: makes completed Task stand-ins for the Remote Config stand-in. */
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {}

    public static <T> Task<T> forResult(T result) {
        return Task.succeeded(result);
    }

    public static <T> Task<T> forException(Exception e) {
        return Task.failed(e);
    }
}
