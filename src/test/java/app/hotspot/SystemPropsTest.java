package app.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SystemPropsTest {

    @Test
    public void readsTheDevicePropertiesThroughTheHiddenApi() {
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), SystemProps.get("ro.build.version.sdk"));
        assertEquals(String.valueOf(35), SystemProps.get("ro.build.version.sdk"));
    }

    @Test
    public void givesNullWhenTheCallFails() {
        assertNull(SystemProps.get(null));
    }
}
