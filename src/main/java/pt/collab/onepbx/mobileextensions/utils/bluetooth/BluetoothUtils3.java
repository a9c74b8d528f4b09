/*
 * Implements the BluetoothWrapper contract as a no-op, reporting Bluetooth as never available and
 * never on.
 */
package pt.collab.onepbx.mobileextensions.utils.bluetooth;

import android.content.Context;

import pt.collab.onepbx.mobileextensions.service.MediaManager;

public class BluetoothUtils3 extends BluetoothWrapper {

	@Override
	public void init(Context context, MediaManager manager) {
	}
	
	@Override
	public void register() {
	}
	
	@Override
	public void unregister() {
	}
	
	@Override
	public boolean canBluetooth() {
		return false;
	}

	@Override
	public void setBluetoothOn(boolean on) {
	}

	@Override
	public boolean isBluetoothOn() {
		return false;
	}
	
}
