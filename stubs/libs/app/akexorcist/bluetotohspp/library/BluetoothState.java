/*
 * Stand-in for the Bluetooth SPP library that the app was built with, which no registry here
 * serves: the constants MainActivity, BluetoothSPP and DeviceList use.
 */
package app.akexorcist.bluetotohspp.library;

public class BluetoothState {
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    public static final int REQUEST_CONNECT_DEVICE = 384;
    public static final int REQUEST_ENABLE_BT = 385;

    public static final int DEVICE_OTHER = 0;

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
}
