/*
 * Checks that KeyValueConfig parses a JSON string and converts values when they are read, and that
 * clear empties it.
 */
package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KeyValueConfigTest {

    /** A JSON object's values are read by key; a cleared object is empty. */
    @Test
    public void readsJsonValuesAndIsEmptyOnceCleared() {
        KeyValueConfig settings = new KeyValueConfig("{\"count\": \"3\", \"on\": true}");
        // count is stored as the JSON string "3", yet getInt is expected to parse it to the number
        // 3.
        assertEquals(3, settings.getInt("count", 0));
        assertTrue(settings.getBoolean("on", false));
        assertFalse(settings.isEmpty());
        settings.clear();
        assertTrue(settings.isEmpty());
        assertEquals("none", settings.getString("count", "none"));
    }
}
