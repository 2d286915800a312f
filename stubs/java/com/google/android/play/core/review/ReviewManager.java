/*
 * Stand-in for Play In-App Review's ReviewManager: both tasks complete successfully and nothing is
 * shown (as Play does when the user is not to be asked); a launched flow is logged (tag "ReviewManager").
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {

    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.i("ReviewManager", "review flow launched from " + activity.getClass().getSimpleName() + "; nothing shown");
        return Tasks.forResult(null);
    }
}
