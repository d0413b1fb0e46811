package mobi.lannevel.client.core.state;

/**
 * Hears the app gain focus (enter) and lose it (exit).
 */
public interface StateListener {
    void onStateEnter();

    void onStateExit();
}
