/*
 * Runs tasks on the calling thread, one at a time. A task submitted while another is running is
 * only queued, and runs after the current one returns, taken from the end of the list.
 */
package app.ble;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {

    private ArrayList<Runnable> pendingTasks;
    private boolean running;

    public SerialExecutor() {
        pendingTasks = new ArrayList<Runnable>();
        running = false;
    }

    @Override
    public void execute(Runnable r) {
        pendingTasks.add(r);
        if (!running) {
            while (!pendingTasks.isEmpty()) {
                Runnable toExecute = pendingTasks.remove(pendingTasks.size() - 1);
                running = true;
                try {
                    toExecute.run();
                } finally {
                    running = false;
                }
            }
        }
    }

}
