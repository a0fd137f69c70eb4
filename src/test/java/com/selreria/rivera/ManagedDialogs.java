package com.selreria.rivera;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * Android calls onPrepareDialog on every showDialog, dismisses on removeDialog and saves and
 * restores managed dialogs with the activity; Robolectric's ShadowActivity does none of that,
 * so the platform's own code runs here.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @ForType(value = Activity.class, direct = true)
    interface PlatformActivity {
        boolean showDialog(int id, Bundle args);

        void removeDialog(int id);
    }

    @Implementation
    protected void showDialog(int id) {
        showDialog(id, null);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(PlatformActivity.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(PlatformActivity.class, realActivity).removeDialog(id);
    }
}
