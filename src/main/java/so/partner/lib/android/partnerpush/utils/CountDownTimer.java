/*
 * Counts down on the main looper, calling onTick with the time left at each interval, and onFinish
 * once the deadline set by start has passed. Each tick recomputes the remaining time from
 * elapsedRealtime. cancel also sets a volatile flag, so a tick that is already running does not
 * post another.
 */
package so.partner.lib.android.partnerpush.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public abstract class CountDownTimer {

	private final long mMillisInFuture;
	private final long mCountDownInterval;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private long mStopTimeInFuture;
	private volatile boolean mCancelled;

	private final Runnable mTick = new Runnable() {

		public void run() {

			if (mCancelled) return;

			final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();

			if (millisLeft <= 0) {

				onFinish();

			} else {

				onTick(millisLeft);

				// Capping the delay at the time left lands the last run on the deadline: with an
				// interval of 1000 and 300 ms left, it waits 300 ms and then finishes.
				if (!mCancelled) mHandler.postDelayed(this, Math.min(mCountDownInterval, millisLeft));
			}
		}
	};

	public CountDownTimer(long millisInFuture, long countDownInterval) {

		mMillisInFuture = millisInFuture;
		mCountDownInterval = countDownInterval;
	}

	public abstract void onTick(long millisUntilFinished);

	public abstract void onFinish();

	public final void cancel() {

		mCancelled = true;
		mHandler.removeCallbacks(mTick);
	}

	public final CountDownTimer start() {

		mCancelled = false;
		mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
		mHandler.post(mTick);
		return this;
	}
}
