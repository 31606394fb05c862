// Stand-in for HMS Scan Kit's camera screen: there is no camera here, the code is typed in and
// returned as an HmsScan under ScanUtil.RESULT.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.hms.ml.scan.HmsScan;

import java.util.Arrays;

public class ScanKitActivity extends Activity {
    public static final String EXTRA_SCAN_TYPES = "scan_types";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int[] types = getIntent().getIntArrayExtra(EXTRA_SCAN_TYPES);
        // The result's type is the first requested type, or ALL_SCAN_TYPE when none is passed, not
        // the format found in a camera image as in Scan Kit.
        final int type = types != null && types.length > 0 ? types[0] : HmsScan.ALL_SCAN_TYPE;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView label = new TextView(this);
        label.setText("输入条码 " + Arrays.toString(types));
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra(ScanUtil.RESULT, new HmsScan(input.getText().toString(), type));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        layout.addView(label);
        layout.addView(input);
        layout.addView(ok);
        setContentView(layout);
    }
}
