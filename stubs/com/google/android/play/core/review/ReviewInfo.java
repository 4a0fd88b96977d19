// Stand-in for the store's review service (Play Core is not on Maven Central): the token of one
// review flow.
package com.google.android.play.core.review;

public class ReviewInfo {
}
