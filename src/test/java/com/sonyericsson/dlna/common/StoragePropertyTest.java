/*
 * Registers storage volumes on the StorageManager shadow: an emulated primary volume at the
 * external storage directory and, when a test asks, a removable card in a temporary folder. Then
 * it checks what StorageProperty reports: the internal path, the card path, and whether the card
 * is supported and available. One test changes the volume list after StorageProperty is built.
 * This shows that availability follows the current list, while support, once seen, stays true.
 */
package com.sonyericsson.dlna.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StoragePropertyTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Context mContext;
    private StorageManager mStorageManager;
    private File mCard;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mStorageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
        // The card folder lives under the TemporaryFolder rule, so it is deleted after each test.
        mCard = mFolder.newFolder("sdcard1");
        shadowOf(mStorageManager).addStorageVolume(new StorageVolumeBuilder("primary",
                Environment.getExternalStorageDirectory(), "Internal", UserHandle.SYSTEM,
                Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
    }

    /**
     * The card is removable and not primary; the state argument decides whether it counts as
     * mounted.
     */
    private void addCard(String state) {
        shadowOf(mStorageManager).addStorageVolume(new StorageVolumeBuilder("card", mCard, "SD card",
                UserHandle.SYSTEM, state).setIsRemovable(true).setIsPrimary(false).build());
    }

    @Test
    public void paths_areThePrimaryStorageAndTheRemovableCard() {
        addCard(Environment.MEDIA_MOUNTED);

        StorageProperty storage = new StorageProperty(mContext);

        assertEquals(Environment.getExternalStorageDirectory().getPath(), storage.getInternalStoragePath());
        assertEquals(mCard.getPath(), storage.getExternalCardPath());
        assertTrue(storage.isExternalCardSupported());
        assertTrue(storage.isExternalCardAvailable());
    }

    @Test
    public void card_unmountedLaterIsNotAvailable() {
        addCard(Environment.MEDIA_MOUNTED);
        StorageProperty storage = new StorageProperty(mContext);

        // resetStorageVolumeList drops the primary volume as well, so only the card, now
        // unmounted, is left.
        shadowOf(mStorageManager).resetStorageVolumeList();
        addCard(Environment.MEDIA_UNMOUNTED);

        assertTrue(storage.isExternalCardSupported());
        assertFalse(storage.isExternalCardAvailable());
        // An unavailable card reports 0 as its available size.
        assertEquals(0.0, storage.getExternalCardAvailableSize(), 0.0);
    }

    @Test
    public void noCard_givesAnEmptyCardPath() {
        StorageProperty storage = new StorageProperty(mContext);

        // With no removable volume, the card path is an empty string rather than null.
        assertEquals("", storage.getExternalCardPath());
        assertFalse(storage.isExternalCardSupported());
        assertFalse(storage.isExternalCardAvailable());
    }
}
