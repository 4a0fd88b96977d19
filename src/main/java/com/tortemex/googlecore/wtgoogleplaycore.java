/*
 * Shows the Google Play in-app review dialog over the activity stored by onCreate. ShowAppReview
 * asks a ReviewManager for a ReviewInfo, which arrives asynchronously. On success it hands that
 * ReviewInfo to OnShowAppReview, which launches the review flow and only logs the outcome. The
 * stored activity links the lifecycle callbacks to the review request, so onCreate must run before
 * a review can be shown.
 */
package com.tortemex.googlecore;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;
import com.tortemex.sdkbase.ActivityLifeCycle;

public class wtgoogleplaycore extends ActivityLifeCycle {

	@Override
	public void onRestart(Activity activity) {
		super.onRestart(activity);
	}
	
	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		super.onCreate(activity,savedInstanceState);
		this.activity = activity;
	}

	@Override
	public void onDestroy(Activity activity) {
		this.activity = activity;
		super.onDestroy(activity);
	}

	public void InitSdk(){

	}

	public void ShowAppReview(String jsonParam){

		Log.i("ShowAppReview", "开始请求商店评价窗口!!");

		// Returns silently, with no review request, when onCreate has not yet stored an activity.
		if (null == activity) {
			return;
		}

		ReviewManager reviewManager = ReviewManagerFactory.create(activity);
		Task<ReviewInfo> managerInfoTask = reviewManager.requestReviewFlow();
		managerInfoTask.addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				ReviewInfo reviewInfo = task.getResult();
				OnShowAppReview(activity,reviewManager,reviewInfo);
			} else {
				// The error code is read from the task's exception and only logged; nothing is
				// retried.
				int reviewErrorCode = ((RuntimeExecutionException) task.getException()).getErrorCode();
				Log.e("ShowAppReview", "请求商店评价错误 reviewErrorCode = "+reviewErrorCode);
			}
		});
	}

	private void OnShowAppReview(Activity activity,ReviewManager reviewManager,ReviewInfo reviewInfo){
		Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
		flow.addOnSuccessListener((result)->{
			Log.i("ShowAppReview", "开启评价窗口成功!!");
		});
		flow.addOnFailureListener((result)->{
			Log.e("ShowAppReview", "开启评价窗口失败!!");
		});
		// Runs after either the success or the failure listener, so every launch ends with this
		// log line.
		flow.addOnCompleteListener((task)->{
			Log.i("ShowAppReview", "开启评价窗口结束!!");
		});
	}
}
