/*
 * Walks one player's data across two devices, with each device being its own CloudServices on the
 * same activity. The phone sets values and syncs twice, and each sync runs the main looper so
 * callbacks print before the next step. A tablet then syncs and reads back what the phone
 * committed, because both devices sign in with the same device account and share one snapshot
 * store. All listener output goes to standard output.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.a;
import com.priterex.android.essentialkit.features.cloudservices.ICloudServices.ISyncronizeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Unity's part: mvn -B test -Dtest=CloudServicesExample
 */
@RunWith(RobolectricTestRunner.class)
public class CloudServicesExample {
    /**
     * Prints player changes and outside data changes with the device's name, so the two devices'
     * lines can be told apart.
     */
    private CloudServices device(Activity activity, String name) {
        CloudServices device = new CloudServices(activity);
        device.setUserChangedListener(playerId -> System.out.println(name + " user changed: " + playerId));
        device.setExternalDataChangedListener((reason, keys, localCopy) ->
                System.out.println(name + " external change: " + reason + " keys " + String.join(",", keys) + " local copy " + localCopy));
        return device;
    }

    private void syncronize(CloudServices device, String name) {
        device.syncronize(new ISyncronizeListener() {
            @Override
            public void onSuccess() {
                System.out.println(name + " sync succeeded");
            }

            @Override
            public void onFailure(String error) {
                System.out.println(name + " sync failed: " + error);
            }
        });
        // The listener answers are posted to the main looper, so idling it here delivers them
        // before run continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every device signs in with this account, so the phone and the tablet use the same
        // player's file.
        a.setDeviceAccount("example-player");

        CloudServices phone = device(activity, "phone");
        // Shows what becomes of a value set before any sync.
        phone.setString("dropped", "set before the first sync");
        syncronize(phone, "phone");
        phone.setLong("coins", 120);
        phone.setBool("tutorialDone", true);
        phone.setString("name", "Ada");
        syncronize(phone, "phone");
        System.out.println("phone snapshot: " + phone.getSnapshot());

        // The tablet has no local values of its own, so after its sync its reads show only what
        // the phone committed.
        CloudServices tablet = device(activity, "tablet");
        syncronize(tablet, "tablet");
        System.out.println("tablet read: coins " + tablet.getLong("coins") + ", tutorialDone " + tablet.getBool("tutorialDone")
                + ", name " + tablet.getString("name"));
    }
}
