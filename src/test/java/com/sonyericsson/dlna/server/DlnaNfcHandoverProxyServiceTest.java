/*
 * Starts DlnaNfcHandoverProxyService under Robolectric over a media store holding four photos, and
 * drives it through the IDlnaNfcHandoverProxyService binder that onBind returns. The calls ask for
 * the server's UDN for a MAC, start sharing after a PIN is set, look up object and folder ids for
 * media store URIs, then stop sharing. setUp fills the media store before AppServices.install, and
 * tearDown shuts those services down and resets HueyNetwork.
 */
package com.sonyericsson.dlna.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.draratro.huey.dlna.HueyNetwork;
import com.sonyericsson.dlna.AppServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The binder an outside NFC handover app gets from DlnaNfcHandoverProxyService. */
@RunWith(RobolectricTestRunner.class)
public class DlnaNfcHandoverProxyServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private AppServices mServices;

    @Before
    public void setUp() {
        HueyNetwork.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppServices.setWifi(mApp, true);
        stubhost.StubHost.install(mApp);
        // the photos of the system's media store, as the server's object ids count them
        for (int[] photo : new int[][] {{5, 300}, {7, 100}, {9, 200}}) {
            // Each pair is an _ID and a DATE_TAKEN: ids 5, 7 and 9 get dates 300, 100 and 200.
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media._ID, photo[0]);
            v.put(MediaStore.Images.Media.DATE_TAKEN, photo[1]);
            mApp.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        }
        // and one that has no date taken, which sorts first
        ContentValues undated = new ContentValues();
        undated.put(MediaStore.Images.Media._ID, 11);
        mApp.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, undated);
        mServices = AppServices.install(mApp);
    }

    @After
    public void tearDown() {
        mServices.shutdown();
        HueyNetwork.reset();
    }

    @Test
    public void givesTheUdnStartsSharingAndNamesMediaStoreItems() throws Exception {
        mApp.getSharedPreferences(PreferenceDef.PREF_DEFAULT, 0).edit()
                .putBoolean(PreferenceDef.PREF_ENABLED_VALUE, true).commit();
        Intent intent = new Intent(mApp, DlnaNfcHandoverProxyService.class);
        // The service is created and given a start command before onBind is called, and
        // Stub.asInterface wraps the binder that onBind returns.
        DlnaNfcHandoverProxyService service = Robolectric.buildService(DlnaNfcHandoverProxyService.class, intent)
                .create().startCommand(0, 1).get();
        IDlnaNfcHandoverProxyService proxy = IDlnaNfcHandoverProxyService.Stub.asInterface(service.onBind(intent));

        String udn = proxy.getDmsUdn("00:1a:2b:3c:4d:5e");
        // The UDN must end with a dash and the MAC's hex digits with the colons removed, in lower
        // case: 00:1a:2b:3c:4d:5e gives -001a2b3c4d5e.
        assertTrue(udn, udn.startsWith("uuid:") && udn.endsWith("-001a2b3c4d5e"));

        proxy.setPinCode("00:11:a0:00:01:02");
        proxy.startDmsShare();
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // startDmsShare counts as done once notification 4660 appears.
        mServices.settle(5000, () -> shadowOf(nm).getNotification(4660) != null);
        assertNotNull(shadowOf(nm).getNotification(4660));

        String photo = proxy.getObjectId(Uri.parse("content://media/external/images/media/5"));
        // The folder id is the object id's part before the slash: AllPhotos/5:2 gives AllPhotos.
        assertEquals("AllPhotos/5:2", photo);
        assertEquals("AllPhotos", proxy.getFolderId(photo));
        assertEquals("AllPhotos/11:0",
                proxy.getObjectId(Uri.parse("content://media/external/images/media/11")));
        proxy.stopDmsShare();
    }
}
