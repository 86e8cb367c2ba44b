package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' Task: here every task is already complete, with a result or an
 * exception.
 */
public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** Adds a completion listener; the task is complete, so it is told at once. */
    public void addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
    }

    /**
     * The result; an exception of the given type is thrown as is, any other wrapped in a
     * RuntimeException.
     */
    public <X extends Throwable> T getResult(Class<X> type) throws X {
        if (exception == null) {
            return result;
        }
        if (type.isInstance(exception)) {
            throw type.cast(exception);
        }
        throw new RuntimeException(exception);
    }
}
