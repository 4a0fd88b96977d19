// Stand-in for the store's review service (Play Core is not on Maven Central): a task that has
// already completed successfully, so a listener added to it runs at once.
package com.google.android.play.core.tasks;

public class Task<ResultT> {
    private final ResultT result;

    public Task(ResultT result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public ResultT getResult() {
        return result;
    }

    public Exception getException() {
        return null;
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        // The listener runs at once on this thread, while real tasks call back on the main thread
        // later.
        listener.onComplete(this);
        return this;
    }

    public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        listener.onSuccess(result);
        return this;
    }

    public Task<ResultT> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
