package app.beacon;

import java.util.TimerTask;

class GattConnectTask extends TimerTask {
	final AdapterResetTask enableTask;

    GattConnectTask(AdapterResetTask aet)
    {
    	enableTask = aet;
    }

	@Override
    public void run()
    {
	    // Stores a new connection in the owner's beacon. Passing false for autoConnect makes this
	    // a direct connect attempt rather than a background reconnect.
	    enableTask.owner.device.gatt = enableTask.owner.device.device.connectGatt(enableTask.owner.device.context,
				    false, enableTask.owner.device.gattCallback);
	    // the reset and this connect were the timer's only tasks
	    enableTask.timer.cancel();
	}
}
