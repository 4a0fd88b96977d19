// Stand-in for the store's review service (Play Core is not on Maven Central): a listener of a Task.
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
