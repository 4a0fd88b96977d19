// Stand-in for the store's review service (Play Core is not on Maven Central): the failure of a
// task, with its error code.
package com.google.android.play.core.tasks;

public class RuntimeExecutionException extends RuntimeException {
    private final int errorCode;

    public RuntimeExecutionException(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
