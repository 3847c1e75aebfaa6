package com.raltalix.quavovel.application.services;

import android.content.Context;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.domain.services.IDomainService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Periodic work of the domain services: every POLLING_FREQUENCY milliseconds each registered
 * domain service that is an IBackgroundServiceTask is run, and the next round starts only after
 * all of them have finished.
 */
public class BackgroundService {

    /**
     * A domain service with work to do periodically; it returns the thread it started, or null.
     */
    public interface IBackgroundServiceTask {
        Thread executeInBackground();
    }

    /**
     * Runs every background task once and waits for them.
     */
    public static void runTasks(Quavovel quavovel) {
        // Iterates a copy, so services registered or removed during a round do not disturb the
        // loop.
        List<IDomainService> services = new ArrayList<IDomainService>(quavovel.getDomainServiceList());

        List<Thread> threads = new ArrayList<Thread>();
        for (IDomainService service : services) {
            if (service instanceof IBackgroundServiceTask) {
                // The tasks run side by side, each on the thread it returns.
                Thread t = ((IBackgroundServiceTask) service).executeInBackground();
                if (t != null)
                    threads.add(t);
            }
        }

        for (Thread t : threads) {
            try {
                // Waiting for all keeps rounds from overlapping; since Timer uses one thread, a
                // task that never ends also stops every later round.
                t.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting; the remaining threads keep
                // running.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Starts and stops the periodic run; the first round comes one period after startWatch.
     */
    public static class Watcher {
        private Timer timer;

        public synchronized void startWatch(Context context) {
            // Stopping first makes a second start replace the timer instead of adding a parallel
            // one.
            stopWatch(context);

            final Quavovel quavovel = (Quavovel) context.getApplicationContext();
            // At least one second: Timer rejects a period of zero or less.
            long period = Math.max(1000, quavovel.getConfigConstants().POLLING_FREQUENCY);

            // A daemon thread, so the timer does not keep the process's VM alive by itself.
            timer = new Timer("BackgroundService.Watcher", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // An exception escaping a TimerTask kills the Timer thread and cancels all
                    // later rounds, so it is caught here.
                    try {
                        runTasks(quavovel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, period, period);
        }

        /**
         * Can be called when not started; a round already running is not stopped.
         */
        public synchronized void stopWatch(Context context) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }
}
