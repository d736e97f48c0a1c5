package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A simple persistent hash table. Keys and values are strings.
 *
 */
public final class PersistentStore
{
    private String storeName;
    private Hashtable values;

    /**
     * Creates a new persistent store.
     * @param description a human-readable description of what the store is used
     * for, preferably unique within a MIDlet.
     */
    public PersistentStore(String description)
    {
        String key;
        String value;
        int tabAt;

        storeName = description;
        values = new Hashtable();

        RecordStore store = null;
        RecordEnumeration e = null;

        try {
            store = RecordStore.openRecordStore(storeName, true);
            e = store.enumerateRecords(null, null, false);

            while (e.hasNextElement()) {
                // Each record holds "key<TAB>value". The split is at the first tab, so values may
                // contain tabs but keys may not.
                value = new String(e.nextRecord());
                tabAt = value.indexOf('\t');
                key = value.substring(0, tabAt);
                // If a key appears in more than one record, the last one read wins.
                put(key, value.substring(tabAt + 1));
            }
        } catch (RecordStoreException ex) {
            // do nothing
        } finally {
            // If opening failed, e and store are null. The resulting exception is swallowed here.
            try {
                e.destroy();
                store.closeRecordStore();
            } catch (Exception ex) { }
        }
    }

    /**
     * Retrieve a value by key.
     * @param key the key to retrieve
     * @return the key's value, or null if not found
     */
    public final String getValue(String key)
    {
        return (String) values.get(key);
    }

    /**
     * Retrieve a value by key, returning an integer.
     * @param key the key to retrieve
     * @return the key's value, or Integer.MIN_VALUE if not found
     * or not parseable
     */
    public final int getInt(String key)
    {
        try {
            // A missing key passes null to parseInt, which throws NumberFormatException and so
            // also yields MIN_VALUE.
            return Integer.parseInt(getValue(key));
        } catch (NumberFormatException e) {
            // A stored Integer.MIN_VALUE cannot be told apart from a missing or bad value.
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Adds a key-value pair.
     * @param key the key to retrieve
     * @param val the string to set as value - may be "", but not null
     * @return true if succeeded; false on null or tabs in the key
     */
    public final boolean put(String key, String val)
    {
        // The tab is the record separator, so it is rejected in keys only.
        if (key == null || key.indexOf("\t") >= 0 || val == null)
            return false;

        values.put(key, val);

        return true;
    }

    /**
     * Adds an int-value pair.
     * @param key the key to retrieve
     * @param val the integer to set as value
     * @return true if succeeded; false on null or tabs in the key
     */
    public final boolean putInt(String key, int val)
    {
        return put(key, "" + val);
    }

    /**
     * Save the data.
     * @return boolean indicating success or failure
     */
    public final boolean save()
    {
        RecordStore store = null;
        RecordEnumeration e = null;

        try {
            store = RecordStore.openRecordStore(storeName, true);
            e = store.enumerateRecords(null, null, false);

            // The whole store is emptied and rewritten. A failure during the adds leaves only the
            // records written so far.
            while (e.hasNextElement())
                store.deleteRecord(e.nextRecordId());

            Enumeration keys = values.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String line = key + "\t" + getValue(key);
                // This uses the platform default encoding, matching the new String(byte[]) call in
                // the constructor.
                byte[] data = line.getBytes();
                store.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException ex) {
            // The finally block still closes the store before false is returned.
            return false;
        } finally {
            try {
                e.destroy();
                store.closeRecordStore();
            } catch (Exception ex) { }
        }

        return true;
    }
}
