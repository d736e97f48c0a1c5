package unnamed;

/**
 * Receives the presses counted by a Debouncer: type 1, 2 or 3 for a key pressed once, twice or
 * three times.
 */
public interface KeyActionListener {

    void onKeyAction(int keyCode, int type);
}
