/*
 * Subclass that adds only constructors; the no-argument one passes a null activity, jobs and
 * callback and source 0, which leaves the job list empty.
 */
package com.pelrofen.camera.multicard;

import android.app.Activity;

import java.util.List;

public class MultiOnceCardRecognizeTask extends MultiCardRecognizeTask {

    public MultiOnceCardRecognizeTask(Activity activity, List<Job> jobs, MultiCardRecognizeProcessCallBack multiCardRecognizeProcessCallBack, int multiCardFrom) {
        super(activity, jobs, multiCardRecognizeProcessCallBack, multiCardFrom);
    }

    public MultiOnceCardRecognizeTask() {
        super(null, null, null, 0);
    }
}
