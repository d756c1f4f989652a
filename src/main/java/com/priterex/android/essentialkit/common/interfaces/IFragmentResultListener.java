/*
 * Receives an activity's result code and data; ConnectorFragment always passes userAction as true.
 */
package com.priterex.android.essentialkit.common.interfaces;

import android.content.Intent;

public interface IFragmentResultListener {
    void onResult(int resultCode, Intent intent, boolean userAction);
}
