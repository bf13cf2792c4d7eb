package com.mivorio.dev662530.app850641;

import android.os.AsyncTask;

/** A background look-up of a track's details; the screens hold one to cancel it. */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
