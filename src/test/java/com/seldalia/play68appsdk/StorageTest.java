/*
 * Checks that an item set through the manager is stored as one file under the ACache folder, is
 * read back by a second harness, and that removing it there is seen by both.
 */
package com.seldalia.play68appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    @Test
    public void itemsKeptOnDisk() {
        Harness h = new Harness();
        assertNull(h.manager.getItem("k"));
        h.manager.setItem("k", "v");
        assertEquals("v", h.manager.getItem("k"));
        assertEquals(1, new File(h.activity.getFilesDir(), "ACache").list().length);
        Harness next = new Harness();
        assertEquals("v", next.manager.getItem("k"));
        next.manager.removeItem("k");
        assertNull(next.manager.getItem("k"));
        // The first manager must also answer null once the second one removes the item, so it
        // cannot be serving the value from memory it kept earlier.
        assertNull(h.manager.getItem("k"));
    }
}
