/*
 * Sends message code 256 to each given Handler once per second from a Timer thread. start
 * schedules the sending and stop cancels the pending task, while running keeps a second start from
 * scheduling another task.
 */
package mp3.download.music.musicker.utils;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class PeriodicNotifier {

    private Handler[] handlers;
    private boolean running = false;
    private int message;
    private Timer timer;
    private TimerTask task;

    public PeriodicNotifier(Handler... handlers) {
        this.handlers = handlers;
        // message code sent to every handler once per second
        this.message = 256;
        this.timer = new Timer();
    }

    public void start() {
        if (handlers == null || running) {
            return;
        }
        // A new task is created on every start because a cancelled TimerTask cannot be scheduled
        // again; the first send comes after one second.
        this.task = new NotifyTask();
        timer.schedule(task, 1000, 1000);
        running = true;
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    class NotifyTask extends TimerTask {

        @Override
        public void run() {
            if (handlers == null) {
                return;
            }
            for (Handler handler : handlers) {
                handler.obtainMessage(message).sendToTarget();
            }
        }
    }

}
