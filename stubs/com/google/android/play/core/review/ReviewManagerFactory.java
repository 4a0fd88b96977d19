// Stand-in for the store's review service (Play Core is not on Maven Central): makes the manager.
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        // The context is ignored here.
        return new ReviewManager();
    }
}
