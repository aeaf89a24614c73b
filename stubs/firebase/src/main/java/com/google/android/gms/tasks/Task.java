/*
 * Stand-in for com.google.android.gms.tasks.Task (Google Play services, not served here): a task that
 * is already complete when it is handed out, so each listener runs at once on the caller's thread.
 */
package com.google.android.gms.tasks;

public final class Task<T> {
    private final T result;
    private final Exception failure;

    private Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    static <T> Task<T> succeeded(T result) {
        return new Task<>(result, null);
    }

    static <T> Task<T> failed(Exception failure) {
        return new Task<>(null, failure);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (failure == null) listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (failure != null) listener.onFailure(failure);
        return this;
    }

    /** A stand-in task is never cancelled. */
    public Task<T> addOnCanceledListener(OnCanceledListener listener) {
        return this;
    }
}
