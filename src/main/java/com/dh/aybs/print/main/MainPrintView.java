/*
 * When constructed, this class looks among the paired Bluetooth devices for the one whose address
 * matches the value saved under "BT_Address" in shared preferences. One second later, on the given
 * handler, it asks the printer manager's work thread to connect to that device unless it is
 * already connected. Each constructor stores one activity and runs the matching lookup, and that
 * activity is the context used to read preferences. The other activity field stays null.
 */
package com.dh.aybs.print.main;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.dh.aybs.WebViewActivity;
import com.dh.aybs.WebViewForSaveActivity;
import com.dh.aybs.print.bean.BluetoothInfoBean;
import com.dh.aybs.print.service.StartZPService;
import com.dh.aybs.print.service.ZPrinterManager;
import com.dh.aybs.print.util.SharedPreferencesUtils;
import com.dh.aybs.print.util.StringUtils;

import java.util.Iterator;
import java.util.Set;

public class MainPrintView {
    private static final String TAG = MainPrintView.class.getSimpleName();
    private WebViewActivity mWebViewActivity;
    private WebViewForSaveActivity mWebViewForSaveActivity;
    private Handler mHandler;

    public MainPrintView(WebViewActivity mainActivity, Handler handler){
        this.mWebViewActivity = mainActivity;
        this.mHandler = handler;

        // The lookup runs inside the constructor, so the reconnect is scheduled as soon as the
        // view is created, and the handler must already be non-null.
        getBoundedPrinters();
    }

    public MainPrintView(WebViewForSaveActivity mainActivity, Handler handler){
        this.mWebViewForSaveActivity = mainActivity;
        this.mHandler = handler;

        getBoundedPrintersForSave();
    }

    private void getBoundedPrinters(){
        BluetoothAdapter blueAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the device has no Bluetooth support, so nothing is
        // scheduled.
        if(null == blueAdapter){
            return;
        }
        Set<BluetoothDevice> pairedDevices = blueAdapter.getBondedDevices();
        if(pairedDevices.size() > 0){
            for(Iterator<BluetoothDevice> it = pairedDevices.iterator();it.hasNext();){
                BluetoothDevice device = it.next();
                // The saved address is read on every iteration; if it is missing or empty, no
                // device matches and no connection is attempted.
                final String address = SharedPreferencesUtils.getStringValue(mWebViewActivity, "BT_Address");
                if (!StringUtils.isEmpty(address) && device.getAddress().equals(address)){
                    final BluetoothDevice finalDevice = device;
                    // The runnable runs on the handler's thread after 1000 ms, so the connection
                    // check happens later, not while the constructor is running.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The returned manager is discarded; after this call only the static
                            // workThread is used.
                            StartZPService.getInstance().getPrinterManager();
                            // If the printer is already connected, it is not connected again.
                            if (!ZPrinterManager.workThread.isConnected()) {
                                BluetoothInfoBean info = new BluetoothInfoBean();
                                info.setAddress(address);
                                // The address comes from preferences and the name from the paired
                                // device; the two match because of the address check above.
                                info.setName(finalDevice.getName());
                                StartZPService.getInstance().getPrinterManager();
                                ZPrinterManager.workThread.connectBt(info);
                            }
                        }
                    }, 1000);

                    // Stopping at the first match means at most one connection is scheduled per
                    // construction.
                    break;
                }
            }
        }
    }

    /**
     * Same steps as getBoundedPrinters, except the saved address is read through the save
     * activity.
     */
    private void getBoundedPrintersForSave(){
        BluetoothAdapter blueAdapter = BluetoothAdapter.getDefaultAdapter();
        if(null == blueAdapter){
            return;
        }
        Set<BluetoothDevice> pairedDevices = blueAdapter.getBondedDevices();
        if(pairedDevices.size() > 0){
            for(Iterator<BluetoothDevice> it = pairedDevices.iterator();it.hasNext();){
                BluetoothDevice device = it.next();
                final String address = SharedPreferencesUtils.getStringValue(mWebViewForSaveActivity, "BT_Address");
                if (!StringUtils.isEmpty(address) && device.getAddress().equals(address)){
                    final BluetoothDevice finalDevice = device;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            StartZPService.getInstance().getPrinterManager();
                            if (!ZPrinterManager.workThread.isConnected()) {
                                BluetoothInfoBean info = new BluetoothInfoBean();
                                info.setAddress(address);
                                info.setName(finalDevice.getName());
                                StartZPService.getInstance().getPrinterManager();
                                ZPrinterManager.workThread.connectBt(info);
                            }
                        }
                    }, 1000);

                    break;
                }
            }
        }
    }
}
