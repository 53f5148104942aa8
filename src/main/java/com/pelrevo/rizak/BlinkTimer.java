package com.pelrevo.rizak;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every delay milliseconds while running is set. The owner
 * posts the first tick of task on handler and sets running; each tick then posts the next one.
 * Stopping is removing task's callbacks from handler and clearing running.
 */
public class BlinkTimer
{
    final Handler handler = new Handler(Looper.getMainLooper());
    final long delay = 500;
    boolean running;
    final Runnable task;

    public BlinkTimer(final Runnable action)
    {
        task = new Runnable()
        {
            @Override
            public void run()
            {
                action.run();
                if (running)
                    handler.postDelayed(this, delay);
            }
        };
    }
}
