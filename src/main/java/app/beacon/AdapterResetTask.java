/*
 * Timer step that turns the Bluetooth adapter on, then schedules a GattConnectTask 3000 ms later
 * on the same timer, which reads owner and timer from this task.
 */
package app.beacon;

import android.bluetooth.BluetoothAdapter;

import java.util.Timer;
import java.util.TimerTask;

class AdapterResetTask extends TimerTask {
	final BluetoothAdapter adapter;
	final GattSession owner;
	final Timer timer;

	AdapterResetTask(GattSession owner, BluetoothAdapter adapter, Timer timer)
	{
		this.owner = owner;
		this.adapter = adapter;
		this.timer = timer;
	}

	@Override
    public void run()
    {
    	adapter.enable();
    	timer.schedule(new GattConnectTask(this), 3000);
	}
}
