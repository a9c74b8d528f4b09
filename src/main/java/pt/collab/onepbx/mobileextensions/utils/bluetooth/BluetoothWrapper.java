/*
 * Declares, without implementing, the operations for sending call audio to a Bluetooth headset:
 * setup with a Context and MediaManager, register and unregister, and checking, switching and
 * querying the Bluetooth route.
 */
package pt.collab.onepbx.mobileextensions.utils.bluetooth;

import android.content.Context;

import pt.collab.onepbx.mobileextensions.service.MediaManager;

/**
 * Routing of call audio to a Bluetooth headset.
 */
public abstract class BluetoothWrapper {

	public abstract void init(Context context, MediaManager manager);

	public abstract void register();

	public abstract void unregister();

	public abstract boolean canBluetooth();

	public abstract void setBluetoothOn(boolean on);

	public abstract boolean isBluetoothOn();
}
