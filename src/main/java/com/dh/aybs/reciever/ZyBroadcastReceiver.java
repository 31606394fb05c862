/*
 * Forwards each broadcast it receives to MainActivity's static netEvent listener, together with
 * the current connectivity.
 */
package com.dh.aybs.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dh.aybs.MainActivity;
import com.dh.aybs.util.ConnectionUtil;

/**
 * 网络变化广播：通知 MainActivity.netEvent 当前是否联网
 */
public class ZyBroadcastReceiver extends BroadcastReceiver {

    public interface NetEvent {
        void onNetChange(boolean isConnected);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener set, the broadcast is ignored; the intent is not read, and connectivity
        // is queried afresh.
        if (MainActivity.netEvent != null) {
            MainActivity.netEvent.onNetChange(ConnectionUtil.isConn(context));
        }
    }
}
