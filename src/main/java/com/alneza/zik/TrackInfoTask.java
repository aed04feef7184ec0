package com.alneza.zik;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch the info of a track; each screen keeps the running one in a field
 * so that it can cancel it. A cancelled task calls nothing back. Subclasses take their input as
 * params[0].
 */
abstract class TrackInfoTask extends AsyncTask<Object, Integer, Object> {
}
