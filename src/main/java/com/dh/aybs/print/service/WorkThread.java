/*
 * Owns the Bluetooth connection to the printer and runs connecting and printing as tasks on one
 * daemon thread, so a print queued after connectBt runs only once that connection attempt has
 * ended. Progress goes out as app-local broadcasts: BluetoothStatus with 1 when connecting starts
 * and 0 on failure, and BluetoothItem with the device bean on success. mSocket holds the live
 * connection and mConnecting holds the socket still inside connect(); both are volatile because
 * disconnectBt and isConnected run on other threads.
 */
package com.dh.aybs.print.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dh.aybs.entity.WaybillPrintDataEntity;
import com.dh.aybs.print.bean.BluetoothInfoBean;
import com.dh.aybs.print.bean.PrintParamsBean;
import com.dh.aybs.print.core.App;
import com.dh.aybs.print.customView.DragView;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 打印机连接与打印：连接和写数据都在同一个后台线程上依次执行
 */
public class WorkThread {
    private static final String TAG = "WorkThread";
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord to choose the service on the remote
     * device.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * A single worker runs tasks in submission order; as a daemon thread it does not by itself
     * keep the process alive.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ZPrinterWork");
            t.setDaemon(true);
            return t;
        }
    });
    private volatile BluetoothSocket mSocket;
    private volatile BluetoothSocket mConnecting;

    public boolean isConnected() {
        // Reads the field once, so a concurrent disconnect cannot null it between the check and
        // the call.
        BluetoothSocket socket = mSocket;
        return socket != null && socket.isConnected();
    }

    public void connectBt(final BluetoothInfoBean bean) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Reported before any Bluetooth work, so listeners see 1 first, then either the
                // item broadcast or 0.
                sendStatus(1);
                try {
                    // Failures here, including a missing adapter or a bad address, land in the
                    // catch below and are reported as 0.
                    BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter()
                            .getRemoteDevice(bean.getAddress())
                            .createRfcommSocketToServiceRecord(SPP_UUID);
                    // The previous connection is closed before the new socket blocks in connect().
                    BluetoothSocket old = mSocket;
                    if (old != null && old != socket) {
                        closeQuietly(old);
                    }
                    // Published so disconnectBt on another thread can close it; that makes
                    // connect() throw and ends the attempt with status 0.
                    mConnecting = socket;
                    socket.connect();
                    mConnecting = null;
                    // Only a connected socket becomes mSocket, so print tasks do not write to one
                    // that is still connecting.
                    mSocket = socket;
                    bean.setResult(1);
                    Intent intent = new Intent("BluetoothItem");
                    intent.putExtra("BlueTag", 100000);
                    intent.putExtra("BluetoothInfo", bean);
                    send(intent);
                } catch (Exception e) {
                    Log.e(TAG, "connect failed", e);
                    mConnecting = null;
                    sendStatus(0);
                }
            }
        });
    }

    /**
     * Callable from any thread: closes an attempt still inside connect(), then clears mSocket
     * before closing it, so isConnected and queued prints stop using that socket.
     */
    public void disconnectBt() {
        BluetoothSocket connecting = mConnecting;
        if (connecting != null) {
            closeQuietly(connecting);
        }
        BluetoothSocket socket = mSocket;
        mSocket = null;
        if (socket != null) {
            closeQuietly(socket);
        }
    }

    public void MyPrinter(DragView dragView, PrintParamsBean params, WaybillPrintDataEntity entity) {
        // Labels are built on the caller's thread, so template errors throw here rather than on
        // the worker; a null params is replaced by a fresh PrintParamsBean.
        final List<byte[]> jobs = PrintLabels.build(params == null ? new PrintParamsBean() : params, entity);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket socket = mSocket;
                // If nothing is connected when the task runs, the jobs are dropped and no
                // broadcast is sent.
                if (socket == null) {
                    return;
                }
                try {
                    OutputStream out = socket.getOutputStream();
                    // All labels go to one stream and are flushed once at the end.
                    for (byte[] job : jobs) {
                        out.write(job);
                    }
                    out.flush();
                } catch (IOException e) {
                    Log.e(TAG, "print failed", e);
                    // A write failure drops the connection and reports 0, so the next print needs
                    // a new connectBt.
                    disconnectBt();
                    sendStatus(0);
                }
            }
        });
    }

    private void sendStatus(int status) {
        Intent intent = new Intent("BluetoothStatus");
        intent.putExtra("BlueStatus", status);
        send(intent);
    }

    /**
     * Restricts delivery to this app's package; needs App.onCreate to have run, because
     * App.getContext is null before that.
     */
    private void send(Intent intent) {
        Context context = App.getContext();
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Close errors are only logged, so cleanup carries on.
     */
    private static void closeQuietly(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            Log.e(TAG, "close failed", e);
        }
    }
}
