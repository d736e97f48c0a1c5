/*
 * Records a marker kind together with the system time, in milliseconds, at construction.
 */
package unnamed;

public final class KeyMarker {

    public int kind;
    public long timeMillis;

    public KeyMarker(int kind) {
        this.kind = kind;
        timeMillis = System.currentTimeMillis();
    }
}
