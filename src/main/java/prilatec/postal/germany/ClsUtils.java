/*
 * Calls a device's createBond() reflectively through the given Class and unboxes the Boolean it
 * returns; a failed lookup or invocation propagates to the caller as an exception.
 */
package prilatec.postal.germany;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Bluetooth calls made through the device's class.
 */
public class ClsUtils {
	/**
	 * Starts pairing with btDevice; returns what its createBond() returns.
	 */
	public static boolean createBond(Class btClass, BluetoothDevice btDevice) throws Exception {
		Method createBondMethod = btClass.getMethod("createBond");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}
}
