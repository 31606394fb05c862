/*
 * Lists the phone's paired Bluetooth devices and connects the printer to the one tapped. A tap
 * hands the chosen device to ZPrinterManager.workThread, and progress comes back as broadcasts
 * that the receiver turns into status text. A confirmed connection sets this screen's result to
 * RESULT_OK. The receiver is registered at the end of onCreate and unregistered in onDestroy.
 */
package com.dh.aybs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dh.aybs.print.bean.BluetoothInfoBean;
import com.dh.aybs.print.service.StartZPService;
import com.dh.aybs.print.service.ZPrinterManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙打印机设置：列出已配对设备，点击连接
 */
public class SettingBTActivity extends BaseActivity {
    private TextView statusTxt;
    /**
     * Filled in the same order as the list's text items, so a clicked position indexes both.
     */
    private final List<BluetoothInfoBean> devices = new ArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("BluetoothStatus".equals(action)) {
                // A BlueStatus of 1 shows connecting; any other value, including a missing extra
                // read as 0, shows failure.
                statusTxt.setText(intent.getIntExtra("BlueStatus", 0) == 1 ? "连接中…" : "连接失败");
            } else if ("BluetoothItem".equals(action) && intent.getIntExtra("BlueTag", -1) == 100000) {
                // Only a BluetoothItem broadcast whose BlueTag extra is 100000 reaches here, and
                // other tags are ignored. A missing bean still shows the connected text, with no
                // name.
                BluetoothInfoBean bean = (BluetoothInfoBean) intent.getSerializableExtra("BluetoothInfo");
                statusTxt.setText("已连接 " + (bean == null ? "" : bean.getName()));
                // Tells the screen that opened this one that a printer connected; the result is
                // delivered when this screen finishes.
                SettingBTActivity.this.setResult(RESULT_OK);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_bt);
        super.setAppStatusBar();
        statusTxt = findViewById(R.id.bt_status);
        ListView listView = findViewById(R.id.bt_list);

        List<String> items = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on a device without Bluetooth, and the list then stays
        // empty.
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                BluetoothInfoBean bean = new BluetoothInfoBean();
                bean.setName(device.getName());
                bean.setAddress(device.getAddress());
                devices.add(bean);
                items.add(device.getName() + "\n" + device.getAddress());
            }
        }
        if (devices.isEmpty()) {
            statusTxt.setText("没有已配对的蓝牙设备");
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Its return value is not kept; the connection request goes through the static
                // workThread.
                StartZPService.getInstance().getPrinterManager();
                ZPrinterManager.workThread.connectBt(devices.get(position));
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("BluetoothStatus");
        filter.addAction("BluetoothItem");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }
}
