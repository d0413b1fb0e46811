package mobi.lannevel.client.core.state;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows whether any of the app's screens is in the foreground; the listeners hear the app
 * enter when the first one starts and exit when the last one stops.
 */
public final class StateMachine {
    private static final StateMachine instance = new StateMachine();

    private final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private int started;

    public static StateMachine getInstance() {
        return instance;
    }

    public void addListener(StateListener listener) {
        listeners.add(listener);
    }

    public synchronized void enter() {
        if (started++ == 0) {
            for (StateListener listener : listeners) {
                listener.onStateEnter();
            }
        }
    }

    public synchronized void exit() {
        if (started > 0 && --started == 0) {
            for (StateListener listener : listeners) {
                listener.onStateExit();
            }
        }
    }
}
