package tw.org.taltalix.beaconcontentsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconContentServiceTest {
    final List<Integer> codes = new ArrayList<Integer>();

    @Test
    public void bluetoothOffSends202() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Intent intent = new Intent()
                .putExtra("server_ip", "127.0.0.1:1")
                .putExtra("app_key", "key")
                .putExtra("receiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int code, Bundle data) {
                        codes.add(code);
                    }
                });
        Robolectric.buildService(BeaconContentService.class, intent).create().startCommand(0, 1);
        assertEquals(List.of(202), codes);
    }
}
