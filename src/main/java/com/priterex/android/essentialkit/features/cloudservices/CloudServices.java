package com.priterex.android.essentialkit.features.cloudservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.games.m;
import com.google.android.gms.games.snapshot.e;
import com.google.android.gms.games.u;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.priterex.android.essentialkit.common.BytesWrapper;
import com.priterex.android.essentialkit.common.ConnectorFragment;
import com.priterex.android.essentialkit.common.interfaces.IFeature;
import com.priterex.android.essentialkit.common.interfaces.IFragmentResultListener;
import com.priterex.android.essentialkit.features.cloudservices.ICloudServices.ICloseSnapshotListener;
import com.priterex.android.essentialkit.features.cloudservices.ICloudServices.IExternalDataChangedListener;
import com.priterex.android.essentialkit.features.cloudservices.ICloudServices.IInitialiseListener;
import com.priterex.android.essentialkit.features.cloudservices.ICloudServices.IOnUserChangedListener;
import com.priterex.android.essentialkit.features.cloudservices.ICloudServices.IOpenSnapshotListener;
import com.priterex.android.essentialkit.features.cloudservices.ICloudServices.ISyncronizeListener;
import com.priterex.android.essentialkit.features.socialauth.GoogleAuth;
import com.priterex.android.essentialkit.features.socialauth.IAuthenticationListener;
import com.priterex.android.essentialkit.utilities.ConnectivityHelper;
import com.priterex.android.essentialkit.utilities.DebugLog;
import com.priterex.android.essentialkit.utilities.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a local JSON payload of saved-game keys and syncs it with one snapshot per player. Setters
 * only change the payload and mark it dirty; nothing reaches the server until a synchronize closes
 * the snapshot.
 */
public class CloudServices implements IFeature {

    private final String snapshotPrefixName = "cpnp-snapshot";
    private final String TAG = CloudServices.class.getSimpleName();
    private final int CLOUD_SERVICES_VERSION_CODE = 2;
    private final String BASE_64_PREFIX = "BASE64";
    Thread syncronizeCaller;
    boolean initialSyncSuccessful;
    /**
     * Milliseconds. The default of 30000 means automatic syncs run at most every 30 seconds.
     */
    private long syncInterval = 30000;
    private IExternalDataChangedListener externalDataChangedListener;
    private IOnUserChangedListener userChangedListener;
    private Context context;

    private com.google.android.gms.games.snapshot.a currentOpenedSnapshot = null;
    /**
     * Start of the played-time window. Each successful close adds (now - this) to the snapshot's
     * played time and then resets it, so the first window runs from construction.
     */
    private long lastSyncTimestamp = 0;

    private SnapshotPayload localSnapshot = new SnapshotPayload(new JSONObject());
    private String previousAccountId = null;

    List<ISyncronizeListener> syncronizeListeners = new ArrayList<>();

    boolean isSyncronizing;
    boolean isLocalSnapshotDirty;
    ExternalChangeReason changeReason;
    long lastSyncronizeTimestamp;

    public CloudServices(Context context) {
        this.context = context;
        lastSyncTimestamp = System.currentTimeMillis();
    }

    /**
     * Reports success at once when an account is already signed in. Otherwise it authenticates on
     * the UI thread, which needs context to be an Activity, and passes !displayPopup as the last
     * argument.
     */
    private void initialise(IInitialiseListener listener, boolean displayPopup) {
        DebugLog.log("Connecting...");
        GoogleAuth googleAuth = GoogleAuth.getInstance(context);
        if (!googleAuth.hasLastSignedInAccount()) {
            Runnable runnable = () -> googleAuth.Authenticate(new IAuthenticationListener() {
                @Override
                public void onSuccess(m account) {
                    if (listener == null)
                        return;

                    // A successful call with a null account is reported as a failure.
                    if (account != null)
                        listener.onSuccess();
                    else
                        listener.onFailed("Signout of google play services. Call Syncronize manually again or sign-in again from game services");
                }

                @Override
                public void onFailure(String errorMessage) {
                    if (listener == null)
                        return;
                    listener.onFailed(errorMessage);
                }
            }, !displayPopup);

            ((Activity) context).runOnUiThread(runnable);
        } else {
            if (listener != null)
                listener.onSuccess();
        }
    }


    /**
     * Sets a user changed listener to listen to user change events from google play services.
     *
     * @param listener the listener
     */
    public void setUserChangedListener(IOnUserChangedListener listener) {
        userChangedListener = listener;
    }

    /**
     * Sets a external data changed listener to listen to external changes to saved data
     *
     * @param listener the listener
     */
    public void setExternalDataChangedListener(IExternalDataChangedListener listener) {
        this.externalDataChangedListener = listener;
    }

    /**
     * Gets the Boolean value with the specified key.
     *
     * @param key The key of the Boolean value to get.
     * @return the Boolean value
     */
    public boolean getBool(String key) {
        DebugLog.log("Get bool : " + localSnapshot.json.optBoolean(key, false));
        return localSnapshot.json.optBoolean(key, false);
    }

    /**
     * Gets the long value with the specified key.
     *
     * @param key The key of the long value to get.
     * @return the long value
     */
    public long getLong(String key) {
        return localSnapshot.json.optLong(key);
    }

    /**
     * Gets the double value with the specified key.
     *
     * @param key The key of the double value to get.
     * @return the double value
     */
    public double getDouble(String key) {
        return localSnapshot.json.optDouble(key);
    }

    /**
     * Gets the string value with the specified key.
     *
     * @param key The key of the string value to get.
     * @return the string value
     */
    public String getString(String key) {
        return localSnapshot.json.optString(key);
    }

    /**
     * Gets the byte[] value with the specified key.
     *
     * @param key The key of the byte[] value to get.
     * @return the byte[] value
     */
    public BytesWrapper getByteArray(String key) {
        byte[] data;

        String rawData = getString(key);
        if (rawData == null)
            return new BytesWrapper(null);

        // Strings written by setByteArray start with "BASE64" and are decoded. Any other string is
        // returned as its raw bytes in the default charset.
        if (rawData.startsWith(BASE_64_PREFIX))
            data = Base64.decode(rawData.substring(BASE_64_PREFIX.length()), Base64.DEFAULT);
        else
            data = rawData.getBytes(StringUtils.DEFAULT_CHARSET);

        return new BytesWrapper(data);
    }

    /**
     * Sets the Boolean value with the specified key.
     *
     * @param key   The key of the Boolean value to set.
     * @param value The value of the boolean to set
     */
    public void setBool(String key, boolean value) {
        try {
            DebugLog.log("Set bool : " + value);
            localSnapshot.json.put(key, value);
            isLocalSnapshotDirty = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the long value with the specified key.
     *
     * @param key   The key of the long value to set.
     * @param value The value of the long to set
     */
    public void setLong(String key, long value) {
        try {
            localSnapshot.json.put(key, value);
            isLocalSnapshotDirty = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the double value with the specified key.
     *
     * @param key   The key of the double value to set.
     * @param value The value of the double to set
     */
    public void setDouble(String key, double value) {
        try {
            localSnapshot.json.put(key, value);
            isLocalSnapshotDirty = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the string value with the specified key.
     *
     * @param key   The key of the string value to set.
     * @param value The value of the string to set
     */
    public void setString(String key, String value) {
        try {
            localSnapshot.json.put(key, value);
            isLocalSnapshotDirty = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the byte[] value with the specified key.
     *
     * @param key   The key of the byte[] value to set.
     * @param value The value of the byte[] to set
     */
    public void setByteArray(String key, BytesWrapper value) {
        // The "BASE64" marker lets getByteArray tell encoded bytes from a plain string. For
        // example, bytes {1, 2, 3} are stored as "BASE64AQID" followed by the newline that
        // Base64.DEFAULT appends.
        String data = new String(Base64.encode(value.getBytes(), Base64.DEFAULT));
        try {
            localSnapshot.json.put(key, BASE_64_PREFIX + data);
            isLocalSnapshotDirty = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes a value with the specified key.
     *
     * @param key The key of the value to remove.
     */
    public void removeKey(String key) {
        localSnapshot.json.remove(key);
        isLocalSnapshotDirty = true;
    }

    /**
     * Removes all key and values that were used in the Saved Game.
     */
    public void removeAllKeys() {
        // Copy the keys first, removing while iterating the live key set fails
        List<String> keys = new ArrayList<>();
        Iterator<String> iter = localSnapshot.json.keys();

        while (iter.hasNext())
            keys.add(iter.next());

        for (String key : keys)
            removeKey(key);

        // Also marks the payload dirty when it was already empty, so the next sync still writes
        // it.
        isLocalSnapshotDirty = true;
    }

    /**
     * Returns a JSON string with all of the keys and their corresponding values.
     *
     * @return the snapshot
     */
    public String getSnapshot() {
        return localSnapshot.json.toString();
    }

    /**
     * Set the interval in seconds between two consecutive syncronize requests.
     */
    public void setSyncInterval(float syncInterval) {
        // Converts seconds to milliseconds and truncates: 1.5 becomes 1500 and 0.0005 becomes 0.
        this.syncInterval = (long) (syncInterval * 1000);
    }

    /**
     * Synchronizes the contents of a Saved Game with the server.
     */
    public void syncronize(ISyncronizeListener listener) {
        syncronizeInternal(listener, true);
    }

    /**
     * Every caller's listener is queued, even while a sync is running, and all of them are
     * answered together in onSyncronizeFinished. The flow is: sign in, open and merge the
     * snapshot, then close it to commit.
     */
    private synchronized void syncronizeInternal(ISyncronizeListener listener, boolean displayPopup) {
        if (listener != null)
            syncronizeListeners.add(listener);

        if (isSyncronizing) {
            DebugLog.log("Scynronize is already progresss...");
            return;
        }

        isSyncronizing = true;

        DebugLog.log("Started syncronizing...");
        initialise(new IInitialiseListener() {
            @Override
            public void onSuccess() {
                openSnapshot(new IOpenSnapshotListener() {
                    @Override
                    public void onSuccess() {
                        // This is set only after continueOpeningSnapshot has merged, so only the
                        // first successful open is treated as InitialSync. Later opens report
                        // ServerSync or UserChange.
                        initialSyncSuccessful = true;
                        // The session time since the last successful commit, or since
                        // construction, is added to the stored played time.
                        closeSnapshot(System.currentTimeMillis() - lastSyncTimestamp, new ICloseSnapshotListener() {
                            @Override
                            public void onSuccess() {
                                onSyncronizeFinished(null);
                            }

                            @Override
                            public void onFailure(String error) {
                                onSyncronizeFinished(error);
                            }
                        });
                    }

                    @Override
                    public void onFailure(String error) {
                        onSyncronizeFinished(error);
                    }
                });
            }

            @Override
            public void onFailed(String error) {
                onSyncronizeFinished("Unable to login to google play services : " + error);
            }
        }, displayPopup);
    }

    /**
     * A null or empty error counts as success. Listeners are answered before the list is cleared
     * and before isSyncronizing is reset.
     */
    public synchronized void onSyncronizeFinished(String error) {
        for (ISyncronizeListener listener : syncronizeListeners) {
            if (StringUtils.isNullOrEmpty(error))
                listener.onSuccess();
            else
                listener.onFailure(error);
        }
        syncronizeListeners.clear();

        isSyncronizing = false;
        DebugLog.log("Finished syncronizing...  Error = " + error);
        lastSyncronizeTimestamp = System.currentTimeMillis();

        // Starts the background loop at most once, after the first successful sync, and nothing
        // here stops it. It re-syncs without a popup when syncInterval has passed since the last
        // finish, no sync is running and ConnectivityHelper reports 1. Otherwise it sleeps for one
        // interval.
        if (syncronizeCaller == null && StringUtils.isNullOrEmpty(error) && initialSyncSuccessful) {
            syncronizeCaller = new Thread(() -> {
                while (true) {
                    if (System.currentTimeMillis() - lastSyncronizeTimestamp >= syncInterval && isSyncronizing == false && ConnectivityHelper.getConnectionStatus(context) == 1) {
                        DebugLog.log("Syncronizing...");
                        syncronizeInternal(null, false);
                        // Skips the sleep. The next pass then finds a sync running or just
                        // finished, so it sleeps.
                        continue;
                    }

                    try {
                        Thread.sleep(syncInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            syncronizeCaller.start();
        }
    }

    /**
     * Fails at once when no snapshot is open. Played time is always updated, but the payload is
     * written only when dirty. currentOpenedSnapshot is cleared before the commit completes, so
     * the next open fetches the snapshot again.
     */
    private void closeSnapshot(long elapsedTime, ICloseSnapshotListener listener) {
        if (currentOpenedSnapshot != null) {
            DebugLog.log("Preparing to commit snapshot...");
            long previousPlayedTime = currentOpenedSnapshot.b().k();

            DebugLog.log("Past played Time : " + previousPlayedTime + " Current Session Time : " + elapsedTime);
            // A negative past played time counts as zero
            long newPlayedTime = (previousPlayedTime < 0 ? 0 : previousPlayedTime) + elapsedTime;

            com.google.android.gms.games.snapshot.a snapshotToSave = currentOpenedSnapshot;
            // Captured before a new tag is stamped so a failed commit can restore it. This keeps
            // the local tag equal to the last tag known to be on the server.
            final long rollbackVersionTag = localSnapshot.getVersionTag();
            if (isLocalSnapshotDirty) {
                DebugLog.log("New changes found... committing..." + localSnapshot.json.toString());

                // The tag is the commit time in milliseconds. continueOpeningSnapshot compares it
                // with the server copy to detect changes made elsewhere.
                long versionTag = System.currentTimeMillis();
                localSnapshot.setVersionTag(versionTag);
                localSnapshot.setVersionCode(CLOUD_SERVICES_VERSION_CODE);

                // Write the local payload into the snapshot.
                snapshotToSave.c().a(localSnapshot.json.toString().getBytes(StringUtils.DEFAULT_CHARSET));
            }

            // Save the snapshot.
            com.google.android.gms.games.snapshot.g metadataChange = new com.google.android.gms.games.snapshot.g.a().a(newPlayedTime).a();

            DebugLog.log("Total Played Time - " + newPlayedTime + "Played time for this session - " + elapsedTime);

            DebugLog.log("Closing snapshot...");
            u snapshotsClient = getSnapshotClient();

            snapshotsClient.a(snapshotToSave, metadataChange).addOnCompleteListener(new OnCompleteListener<e>() {
                @Override
                public void onComplete(Task<e> task) {
                    DebugLog.log("Finished closing snapshot...");

                    if (task.isSuccessful()) {
                        // Only a successful commit resets the session clock and the dirty flag.
                        // After a failure both are kept, so the next sync writes again and counts
                        // the same time again.
                        lastSyncTimestamp = System.currentTimeMillis();
                        isLocalSnapshotDirty = false;
                        listener.onSuccess();
                    } else {
                        DebugLog.log("Error committing to snapshot");
                        localSnapshot.setVersionTag(rollbackVersionTag);
                        snapshotsClient.a(snapshotToSave);
                        listener.onFailure(task.getException().getMessage());
                    }
                }
            });
            currentOpenedSnapshot = null;
        } else {
            listener.onFailure("Open snapshot before saving.");
        }
    }

    private u getSnapshotClient() {
        return com.google.android.gms.games.g.d(context, com.google.android.gms.auth.api.signin.a.a(context));
    }

    /**
     * A change of player id notifies the user-changed listener and discards both the local payload
     * and any open snapshot. This keeps one player's values out of another player's file.
     */
    private void openSnapshot(IOpenSnapshotListener listener) {
        DebugLog.log("Opening snapshot...");
        changeReason = ExternalChangeReason.ServerSync;

        GoogleAuth googleAuth = GoogleAuth.getInstance(context);
        String accountId = googleAuth.getPlayerId();

        if ((previousAccountId == null && accountId != null) || (previousAccountId != null && previousAccountId.equals(accountId) == false)) {
            if (userChangedListener != null)
                userChangedListener.onChange(accountId);

            changeReason = ExternalChangeReason.UserChange;
            currentOpenedSnapshot = null;
            localSnapshot = new SnapshotPayload(new JSONObject());
        }

        previousAccountId = accountId;

        // One file per player, for example player id "123" gives "cpnp-snapshot-123".
        String filename = snapshotPrefixName + "-" + accountId;

        u snapshotsClient = getSnapshotClient();
        // A snapshot opened by an earlier sync and never closed is reused rather than opened
        // again.
        if (currentOpenedSnapshot != null) {
            DebugLog.log("Already opened the snapshot. Yet to get saved.");
            continueOpeningSnapshot(currentOpenedSnapshot, listener);
        } else {
            try {
                snapshotsClient.a(filename, true, 1).addOnCompleteListener(new OnCompleteListener<u.a<com.google.android.gms.games.snapshot.a>>() {
                    @Override
                    public void onComplete(Task<u.a<com.google.android.gms.games.snapshot.a>> task) {
                        if (task.isSuccessful()) {
                            u.a<com.google.android.gms.games.snapshot.a> result = task.getResult();
                            if (result.a()) {
                                u.b conflict = result.c();
                                com.google.android.gms.games.snapshot.a snapshot = conflict.b();
                                com.google.android.gms.games.snapshot.a conflictSnapshot = conflict.a();

                                // Resolve between conflicts by selecting the snapshot with the longer played time.
                                final com.google.android.gms.games.snapshot.a snapshotToUse;
                                // Played time is the only criterion, and a tie selects
                                // conflictSnapshot. Payload contents are not compared.
                                if (snapshot.b().k() > conflictSnapshot.b().k()) {
                                    snapshotToUse = snapshot;
                                } else {
                                    snapshotToUse = conflictSnapshot;
                                }
                                snapshotsClient.a(conflict.c(), snapshotToUse).addOnCompleteListener(new OnCompleteListener<u.a<com.google.android.gms.games.snapshot.a>>() {
                                    @Override
                                    public void onComplete(Task<u.a<com.google.android.gms.games.snapshot.a>> task) {
                                        // Continues with the chosen snapshot whether or not the
                                        // resolve task succeeded.
                                        continueOpeningSnapshot(snapshotToUse, listener);
                                    }
                                });
                            } else {
                                // There was no conflict, so just use the snapshot.
                                com.google.android.gms.games.snapshot.a snapshot = result.b();
                                continueOpeningSnapshot(snapshot, listener);
                            }
                        } else {
                            DebugLog.error("Error while loading: " + task.getException().getMessage());
                            listener.onFailure(task.getException().getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                // Exceptions thrown while starting the open reach the listener the same way as
                // task failures.
                listener.onFailure(e.getMessage());
            }
        }
    }

    private void showSavedGamesUI() {
        com.google.android.gms.games.g.d(context, com.google.android.gms.auth.api.signin.a.a(context))
                .a("Saved Slots", true, true, 5)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        launchIntent(intent);
                    }

                    public void launchIntent(Intent callingIntent) {
                        ConnectorFragment.launchIntent(callingIntent, (Activity) context, new IFragmentResultListener() {
                            @Override
                            public void onResult(int resultCode, Intent intent, boolean userAction) {

                            }
                        });
                    }
                });
    }


    /**
     * Keeps the snapshot open for closeSnapshot and merges its payload into localSnapshot. If the
     * tags match and this is neither a first sync nor a player change, the local copy is kept.
     * Otherwise server values overwrite local ones key by key, and the listener receives the
     * pre-merge local copy so it can choose.
     */
    private void continueOpeningSnapshot(com.google.android.gms.games.snapshot.a snapshotToUse, IOpenSnapshotListener listener) {
        try {
            currentOpenedSnapshot = snapshotToUse;
            byte[] snapshotPayload = currentOpenedSnapshot.c().d();
            SnapshotPayload serverSnapshot = new SnapshotPayload(snapshotPayload);

            // Before the first successful sync every open counts as InitialSync. That always takes
            // the merge path and always notifies the listener.
            if (initialSyncSuccessful == false)
                changeReason = ExternalChangeReason.InitialSync;


            // Same version tag on server and local, so the local copy is up to date.
            if (serverSnapshot.getVersionTag() == localSnapshot.getVersionTag() && changeReason != ExternalChangeReason.InitialSync && changeReason != ExternalChangeReason.UserChange) {
                localSnapshot.setVersionTag(serverSnapshot.getVersionTag());
            } else {
                DebugLog.log(String.format("Server version tag[%d] is different from local version tag[%d]", serverSnapshot.getVersionTag(), localSnapshot.getVersionTag()));

                // Must be computed before the merge, because afterwards every server key would
                // match. Only keys present on the server are checked, so keys that exist only
                // locally are never reported.
                List<String> conflictKeys = getDirtyKeys(serverSnapshot.json, localSnapshot.json);
                // Copied through a string round trip so that the merge below leaves the copy given
                // to the listener untouched.
                JSONObject localCopy = new JSONObject(localSnapshot.json.toString());

                DebugLog.log("External Copy : " + serverSnapshot.json.toString());
                DebugLog.log("Local Copy : " + localCopy.toString());

                // Copy every server value into the local payload
                updateLocalFromServerSnapshot(serverSnapshot, localSnapshot);
                DebugLog.log("Updated local Copy with server copy : " + localSnapshot.json.toString());

                // Notify external if conflict keys exists and pass localcopy to external for choice.
                if (conflictKeys.size() > 0 || changeReason == ExternalChangeReason.InitialSync || changeReason == ExternalChangeReason.UserChange) {
                    DebugLog.log("Found conflicting keys : " + conflictKeys.size() + " Change reason : " + changeReason);
                    if (externalDataChangedListener != null)
                        externalDataChangedListener.onChange(changeReason, conflictKeys.toArray(new String[conflictKeys.size()]), localCopy);
                    else
                        DebugLog.warning("No external data changed listener found. Set one with setExternalDataChangedListener");
                }
            }

            listener.onSuccess();
        } catch (Exception e) {
            DebugLog.error("Error while reading Snapshot. Try again later..." + e);
            listener.onFailure(e.getMessage());
        }
    }

    private List<String> getDirtyKeys(JSONObject externalJson, JSONObject localJson) {
        List<String> conflictKeys = new ArrayList<>();

        Iterator<String> keys = externalJson.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // A key missing locally makes get throw, and that also counts as a conflict.
                Object externalValue = externalJson.get(key);
                Object localValue = localJson.get(key);
                // Numbers compare by their JSON text: the server's copy parses back as Integer,
                // Long or Double, whichever setter stored the value.
                if (externalValue instanceof Number && localValue instanceof Number) {
                    externalValue = JSONObject.numberToString((Number) externalValue);
                    localValue = JSONObject.numberToString((Number) localValue);
                }
                if (externalValue.equals(localValue) == false) {
                    conflictKeys.add(key);
                }
            } catch (JSONException e) {
                conflictKeys.add(key);
            }
        }

        // The version tag and code change on every commit, so they are never reported as
        // conflicts.
        SnapshotPayload.removeInternalKeys(conflictKeys);
        return conflictKeys;
    }

    private void updateLocalFromServerSnapshot(SnapshotPayload externalSnapshot, SnapshotPayload localSnapshot) {
        Iterator<String> keys = externalSnapshot.json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // The server wins for every key it holds. Local keys that are absent on the server
                // are kept.
                localSnapshot.json.put(key, externalSnapshot.json.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getFeatureName() {
        return "Cloud Services";
    }
}
