/*
 * Callback contracts answered by CloudServices: each operation reports success or a failure
 * message, while two listeners report a player change by id and outside data changes with a
 * reason, the changed keys and a local copy.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import org.json.JSONObject;

/**
 * The listeners that CloudServices answers.
 */
public interface ICloudServices {
    interface IInitialiseListener {
        void onSuccess();

        void onFailed(String error);
    }

    interface IOpenSnapshotListener {
        void onSuccess();

        void onFailure(String error);
    }

    interface ICloseSnapshotListener {
        void onSuccess();

        void onFailure(String error);
    }

    interface ISyncronizeListener {
        void onSuccess();

        void onFailure(String error);
    }

    interface IOnUserChangedListener {
        void onChange(String playerId);
    }

    interface IExternalDataChangedListener {
        /**
         * In the tests, keys is empty on the first sync and on a player change, and localCopy
         * holds values set only on this device.
         */
        void onChange(ExternalChangeReason reason, String[] keys, JSONObject localCopy);
    }
}
