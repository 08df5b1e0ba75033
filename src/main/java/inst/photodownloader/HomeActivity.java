package inst.photodownloader;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import inst.photodownloader.service.ServiceInst;

/**
 * Launcher screen. It starts the clipboard service, or stops it when opened from the
 * notification's Close action (extra "close").
 */
public class HomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent service = new Intent(this, ServiceInst.class);
        if (getIntent().getBooleanExtra("close", false)) {
            stopService(service);
            finish();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }
        setContentView(R.layout.activity_home);
    }
}
