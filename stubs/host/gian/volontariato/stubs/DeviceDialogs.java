/*
 * Part of the device stand-in (Robolectric as host): Robolectric's own Activity.showDialog skips
 * onPrepareDialog(int, Dialog, Bundle) and prepares a managed dialog only once. This shadow lets the
 * Android framework's own managed-dialog code run instead, as on a device: the dialog is created once
 * and prepared each time it is shown. Registered in src/test/resources/robolectric.properties.
 */
package gian.volontariato.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Activity.class)
public class DeviceDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Framework.class, activity).showDialog(id, args);
    }

    @ForType(Activity.class)
    interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);
    }
}
