package unnamed;

/**
 * Receives a call from GpsReceiver each time it has new data.
 */
public interface GpsListener {

    void onDataChanged();
}
