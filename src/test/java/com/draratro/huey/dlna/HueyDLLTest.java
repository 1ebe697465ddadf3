package com.draratro.huey.dlna;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HueyDLLTest {

    /** The DMS access plug-in is a class of the app itself, named with the app's code path. */
    @Test
    public void loadsAPluginClassOfTheAppFromItsCodePath() {
        Context context = RuntimeEnvironment.getApplication();
        String path = context.getPackageCodePath();
        assertSame(DmsStatusCallback.class,
                HueyDLL.loadClass(context, path, DmsStatusCallback.class.getName()));
        assertNull(HueyDLL.loadClass(context, path, "com.example.NoSuchPlugin"));
    }
}
