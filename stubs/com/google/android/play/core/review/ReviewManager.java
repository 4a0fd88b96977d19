// Stand-in for the store's review service (Play Core is not on Maven Central): every request completes
// successfully, and the real service never tells whether a review was left.
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {
    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        // This only logs, while the real manager may show a review dialog.
        Log.i("ReviewManager", "review flow launched on " + activity.getClass().getName());
        return new Task<>(null);
    }
}
