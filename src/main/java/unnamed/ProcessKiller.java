package unnamed;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A class responsible for scheduling and managing the termination of the current process.
 * This class uses a ScheduledExecutorService to schedule the process kill after a specific delay.
 * It also allows for cancellation of the scheduled kill task if needed.
 */
public class ProcessKiller {

    // A reference to the scheduled future task, which will be used to kill the process.
    public static ScheduledFuture<?> killFuture;

    /**
     * Cancels the scheduled process kill before it executes,
     * if the kill task has been scheduled.
     */
    public static void cancelKill() {
        Future<?> future = killFuture;
        if (future != null) {
            future.cancel(true);
            killFuture = null;
        }
    }

    /**
     * Defines the task that will be executed when the scheduled time is reached.
     * This task will terminate the current process by using the `android.os.Process.killProcess`
     * and `System.exit(0)` methods.
     *
     * @return A Runnable that terminates the current process.
     */
    public static Runnable killProcessTask() {
        return () -> {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        };
    }

    /**
     * Schedules the process kill task to run after a specified delay.
     * If a kill task is already scheduled, this method will not schedule another one.
     * The task will execute after 10 seconds unless it is canceled earlier.
     */
    public static void scheduleKill() {
        if (killFuture == null) {
            ScheduledExecutorService killer = Executors.newScheduledThreadPool(1);
            killFuture = killer.schedule(killProcessTask(), 10L, TimeUnit.SECONDS);
            killer.shutdown();
        }
    }
}
