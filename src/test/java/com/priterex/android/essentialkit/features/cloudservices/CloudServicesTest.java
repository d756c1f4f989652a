/*
 * Exercises CloudServices under Robolectric against a process-wide, in-memory snapshot store keyed
 * by file name. Each test builds devices with device() and pushes them through sync(), which
 * queues syncronize calls and then runs the main looper. Tests then check three things: the
 * listener answers, the reports of outside changes, and the bytes in the player's file as read
 * back by stored() and storedJson(). Tests with automatic syncs poll with waitFor, because those
 * answers arrive later.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.a;
import com.google.android.gms.games.g;
import com.priterex.android.essentialkit.common.BytesWrapper;
import com.priterex.android.essentialkit.features.cloudservices.ICloudServices.ISyncronizeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {
    private Activity activity;
    private String player;
    /**
     * answers records each syncronize result in order, as "ok" or the failure message; reports
     * holds one line per outside change; users holds each id passed to a player change.
     */
    private final List<String> answers = new ArrayList<>();
    private final List<String> reports = new ArrayList<>();
    private final List<String> users = new ArrayList<>();
    private final ISyncronizeListener listener = new ISyncronizeListener() {
        @Override
        public void onSuccess() {
            answers.add("ok");
        }

        @Override
        public void onFailure(String error) {
            answers.add(error);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The snapshot store is static and shared by every test, so a fresh player id per test
        // gives each test its own file.
        player = UUID.randomUUID().toString();
        a.setDeviceAccount(player);
    }

    /** A device of the player; its automatic sync waits an hour unless a test says otherwise. */
    private CloudServices device() {
        CloudServices device = new CloudServices(activity);
        device.setSyncInterval(3600);
        device.setUserChangedListener(users::add);
        // Each report reads as "reason [keys] localCopy", for example "ServerSync [level] {}".
        device.setExternalDataChangedListener((reason, keys, localCopy) -> reports.add(reason + " " + Arrays.toString(keys) + " " + localCopy));
        return device;
    }

    /**
     * Every device's syncronize is queued before the looper idles, so with two devices both open
     * the file before either answer runs.
     */
    private void sync(CloudServices... devices) {
        for (CloudServices device : devices)
            device.syncronize(listener);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the player's file without creating it; the getResult call fails for a missing file,
     * and b() returns null while a conflict is set aside.
     */
    private com.google.android.gms.games.snapshot.a stored(String playerId) {
        return g.d(activity, a.a(activity)).a("cpnp-snapshot-" + playerId, false, 1).getResult().b();
    }

    private JSONObject storedJson() throws Exception {
        // Reads the stored contents as UTF-8 JSON, which assumes the payload was committed as
        // plain JSON.
        return new JSONObject(new String(stored(player).c().d(), UTF_8));
    }

    /**
     * Polls for up to 250 rounds of 20 ms, about five seconds, idling the looper each round so
     * posted answers run; on timeout it returns quietly and lets the assertion fail.
     */
    private void waitFor(List<String> list, int size) throws InterruptedException {
        for (int i = 0; i < 250 && list.size() < size; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void keepsValuesLocally() {
        CloudServices device = device();
        device.setBool("bool", true);
        device.setLong("long", 7);
        device.setDouble("double", 1.5);
        device.setString("string", "text");
        assertTrue(device.getBool("bool"));
        assertEquals(7, device.getLong("long"));
        assertEquals(1.5, device.getDouble("double"), 0);
        assertEquals("text", device.getString("string"));

        device.removeKey("string");
        // The test expects the remaining keys in the order they were first set.
        assertEquals("{\"bool\":true,\"long\":7,\"double\":1.5}", device.getSnapshot());
        device.removeAllKeys();
        assertEquals("{}", device.getSnapshot());
        assertEquals("Cloud Services", device.getFeatureName());
    }

    @Test
    public void storesByteArraysAsBase64() {
        CloudServices device = device();
        device.setByteArray("bytes", new BytesWrapper(new byte[]{1, 2, 3}));
        // A byte array is kept as a string: a prefix, then Base64 text ending in the newline that
        // Base64.DEFAULT adds.
        assertEquals("BASE64AQID\n", device.getString("bytes"));
        assertArrayEquals(new byte[]{1, 2, 3}, device.getByteArray("bytes").getBytes());
        // These bytes encode back to the prefix itself, so getByteArray must strip only one prefix
        // to restore them.
        byte[] encodesToPrefix = Base64.decode("BASE64AA", Base64.DEFAULT);
        device.setByteArray("bytes", new BytesWrapper(encodesToPrefix));
        assertArrayEquals(encodesToPrefix, device.getByteArray("bytes").getBytes());

        // A string set as text comes back from getByteArray as its UTF-8 bytes.
        device.setString("plain", "héllo");
        assertArrayEquals("héllo".getBytes(UTF_8), device.getByteArray("plain").getBytes());
    }

    @Test
    public void syncCommitsThePayloadToThePlayersFile() throws Exception {
        CloudServices device = device();
        sync(device);
        device.setString("level", "3");
        sync(device);

        assertEquals(Arrays.asList("ok", "ok"), answers);
        JSONObject json = storedJson();
        assertEquals("3", json.getString("level"));
        assertEquals(2, json.getInt(SnapshotPayload.VERSION_CODE_KEY));
        assertTrue(json.has(SnapshotPayload.VERSION_TAG_KEY));
        // An unwritten file's played time is -1, so a value of at least 0 shows that the commit
        // set one.
        assertTrue(stored(player).b().k() >= 0);
    }

    @Test
    public void reportsInitialSyncThenChangesFromAnotherDevice() throws Exception {
        CloudServices first = device();
        CloudServices second = device();
        sync(first);
        sync(second);
        first.setString("level", "3");
        second.setString("mine", "1");
        sync(first);
        Thread.sleep(5);
        sync(second);

        // first's own commit brings first no report; second gets ServerSync naming only level,
        // while its local "mine" remains in the local copy.
        assertEquals(Arrays.asList("InitialSync [] {}", "InitialSync [] {}", "ServerSync [level] {\"mine\":\"1\"}"), reports);
        assertEquals("3", second.getString("level"));
        assertEquals("1", second.getString("mine"));
    }

    @Test
    public void anotherPlayerGetsHisOwnFile() throws Exception {
        CloudServices device = device();
        sync(device);
        device.setString("level", "3");
        sync(device);
        String other = UUID.randomUUID().toString();
        // Setting the device account also signs the last player out, so the next sync signs in the
        // other player.
        a.setDeviceAccount(other);
        sync(device);

        assertEquals(Arrays.asList(player, other), users);
        assertEquals("UserChange [] {}", reports.get(reports.size() - 1));
        assertEquals("{}", device.getSnapshot());
        // The new player's file exists but holds no bytes, while the first player's file keeps
        // level.
        assertEquals(0, stored(other).c().d().length);
        assertEquals("3", storedJson().getString("level"));
    }

    @Test
    public void conflictResolvesToTheLongerPlayedTime() throws Exception {
        CloudServices first = device();
        CloudServices second = device();
        sync(first);
        sync(second);
        Thread.sleep(100);
        sync(second);
        first.setString("level", "first");
        second.setString("level", "second");
        // Both open before either commits: the second commit is set aside as a conflict.
        sync(first, second);

        // third's sync opens the file while second's commit is set aside, so third resolves the
        // conflict; "first" winning shows the choice, and all six syncs still answer ok.
        CloudServices third = device();
        sync(third);
        assertEquals("first", third.getString("level"));
        assertEquals(Arrays.asList("ok", "ok", "ok", "ok", "ok", "ok"), answers);
    }

    @Test
    public void syncsAutomaticallyAfterTheFirstSync() throws Exception {
        CloudServices first = device();
        CloudServices second = device();
        // The interval is in seconds, as 3600 is an hour, so first syncs itself about every 50 ms
        // after its first sync.
        first.setSyncInterval(0.05f);
        sync(first);
        sync(second);
        Thread.sleep(5);
        second.setString("level", "3");
        sync(second);

        // The third report is first's automatic sync picking up second's commit.
        waitFor(reports, 3);
        // Stops further automatic syncs for the rest of the test.
        first.setSyncInterval(3600);
        assertEquals("ServerSync [level] {}", reports.get(2));
        assertEquals("3", first.getString("level"));
    }

    @Test
    public void withoutAccountEveryQueuedListenerGetsTheLoginFailure() {
        // With no device account, the non-silent sign-in fails with "No account on this device".
        a.setDeviceAccount(null);
        CloudServices device = device();
        // Both calls are queued before the looper runs, and each queued listener gets the same
        // failure.
        device.syncronize(listener);
        device.syncronize(listener);
        shadowOf(Looper.getMainLooper()).idle();

        String failure = "Unable to login to google play services : No account on this device";
        assertEquals(Arrays.asList(failure, failure), answers);
    }

    @Test
    public void cleanPayloadKeepsItsTagWhilePlayedTimeGrows() throws Exception {
        long start = System.currentTimeMillis();
        CloudServices device = device();
        sync(device);
        device.setString("level", "3");
        // The wait lets played time grow by a measurable amount between commits.
        Thread.sleep(30);
        sync(device);
        long tag = storedJson().getLong(SnapshotPayload.VERSION_TAG_KEY);
        long playedTime = stored(player).b().k();
        Thread.sleep(30);
        sync(device);

        // A sync with no local changes keeps the version tag, but the played time still grows by
        // at least the 30 ms waited and never by more than the wall time since start.
        assertEquals(tag, storedJson().getLong(SnapshotPayload.VERSION_TAG_KEY));
        long total = stored(player).b().k();
        assertTrue(total - playedTime >= 30);
        assertTrue(total <= System.currentTimeMillis() - start);
    }

    @Test
    public void automaticSyncFailsSilentlyAfterSignOutAndNextSyncSignsTheNewPlayerIn() throws Exception {
        CloudServices device = device();
        device.setSyncInterval(0.05f);
        sync(device);
        device.setString("level", "3");
        String other = UUID.randomUUID().toString();
        a.setDeviceAccount(other);
        // Adding the listener straight to the queue lets the automatic sync answer it.
        device.syncronizeListeners.add(listener);
        waitFor(answers, 2);
        device.setSyncInterval(3600);

        // The failure is the silent sign-in's, so the automatic sync does not show sign-in to the
        // new account, and the local level survives.
        assertEquals(Arrays.asList("ok", "Unable to login to google play services : No player is signed in"), answers);
        assertEquals("{\"level\":\"3\"}", device.getSnapshot());
        // An explicit sync signs the new player in, which reports the player change and succeeds.
        sync(device);
        assertEquals(Arrays.asList(player, other), users);
        assertEquals("ok", answers.get(2));
    }

    @Test
    public void payloadReadsPlainAndBase64JsonAndDropsUnreadableBytes() throws Exception {
        byte[] json = "{\"level\":\"3\"}".getBytes(UTF_8);
        // A payload reads plain JSON or Base64-encoded JSON, and any bytes it cannot parse give an
        // empty object.
        assertEquals("3", new SnapshotPayload(json).json.getString("level"));
        assertEquals("3", new SnapshotPayload(Base64.encode(json, Base64.DEFAULT)).json.getString("level"));
        assertEquals(0, new SnapshotPayload("{broken".getBytes(UTF_8)).json.length());
        assertEquals(0, new SnapshotPayload("x".getBytes(UTF_8)).json.length());
    }
}
