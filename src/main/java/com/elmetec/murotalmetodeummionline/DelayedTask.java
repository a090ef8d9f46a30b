package com.elmetec.murotalmetodeummionline;

import android.os.AsyncTask;

/**
 * The common type of the track-info load tasks. The screen holds the running one through it so
 * it can cancel the load whichever kind it is; a cancelled task never calls back.
 */
public abstract class DelayedTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
