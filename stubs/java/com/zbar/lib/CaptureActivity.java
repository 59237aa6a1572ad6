/* Stand-in for the ZBar scanner screen: there is no camera here, so it says so and closes. */
package com.zbar.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "没有摄像头，无法扫码", Toast.LENGTH_LONG).show();
        finish();
    }
}
