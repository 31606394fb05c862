package com.dh.aybs.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dh.aybs.MainActivity;
import com.dh.aybs.util.ConnectionUtil;

/**
 * 网络变化广播：通知 MainActivity.evevt 当前是否联网
 */
public class ZyBroadcastReceiver extends BroadcastReceiver {

    public interface NetEvevt {
        void onNetChange(boolean isConnected);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (MainActivity.evevt != null) {
            MainActivity.evevt.onNetChange(ConnectionUtil.isConn(context));
        }
    }
}
