/*
 * Stand-in for the solar inverter and its Bluetooth adapter named "Telrivia", which are a device and
 * can't be had here. Under Robolectric it pairs itself as a bonded device and sits at the other end
 * of the RFCOMM socket that the app opens: it reads the app's frames, checks their CRC and answers
 * from its own state, which the start and the tests may set.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import telrivia.suninpocket.android.CRC;

public class Inverter {
    public static final String NAME = "Telrivia";
    public static final String ADDRESS = "00:15:83:31:5A:01";
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** The serial number QID answers; null makes QID unknown ("NAKss"), so the app asks QSID. */
    public volatile String serial = "92931709101234";
    public volatile String longSerial = "1492931709101234000000";
    /** One of P S L B F H. */
    public volatile String mode = "L";
    public volatile String readings = "230.0 50.0 230.0 50.0 0460 0400 010 380 26.50 012 085 0030 0005 054.2 26.45 00000 00010110 00 00 00271 010";
    /** 32 warning bits. */
    public volatile String warnings = "00000000000000000000000000000000";
    /** The 25 QPIRI ratings; field 17 (index 16) is the output source priority, field 18 the charger's. */
    public final String[] ratings = "230.0 21.7 230.0 50.0 21.7 5000 4000 48.0 46.0 42.0 56.4 54.0 1 10 060 0 2 3 1 01 0 00 54.0 0 1".split(" ");
    /** Flag letters on and off, as QFLAG reports them: "E" + enabled + "D" + disabled. */
    public volatile String enabledFlags = "akxyz";
    public volatile String disabledFlags = "bjuv";
    /** Frames refused for a bad CRC. */
    public volatile int badFrames = 0;

    private final BluetoothDevice device;
    private volatile BluetoothSocket socket;
    private volatile boolean running = true;

    /** Pairs the stand-in as the bonded device "Telrivia"; it answers once accept() lets the app connect. */
    public Inverter() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        BluetoothSocket first = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        shadowOf(first).blockConnect();
        serve(first);
    }

    /** Lets the app's first connect through, as a device that has just been switched on. */
    public void accept() {
        shadowOf(socket).unblockConnect();
    }

    /** Drops the link as a device that goes away would; the next connect gets a new socket. */
    public void drop() throws IOException {
        BluetoothSocket dropped = socket;
        serveNext();
        shadowOf(dropped).getInputStreamFeeder().close();
    }

    /** A new socket for the app's next connect. */
    private void serveNext() throws IOException {
        ShadowBluetoothDevice.reset();
        serve(device.createRfcommSocketToServiceRecord(SERIAL_PORT));
    }

    public void stop() {
        running = false;
    }

    private void serve(final BluetoothSocket served) {
        socket = served;
        Thread thread = new Thread(() -> {
            InputStream in = shadowOf(served).getOutputStreamSink();
            OutputStream out = shadowOf(served).getInputStreamFeeder();
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            boolean connected = false;
            try {
                while (running && socket == served) {
                    if (in.available() == 0) {
                        connected |= served.isConnected();
                        // The app closed the link: be ready for its next connect.
                        if (connected && !served.isConnected()) {
                            serveNext();
                            return;
                        }
                        Thread.sleep(5);
                        continue;
                    }
                    int b = in.read();
                    if (b != 0x0D) {
                        frame.write(b);
                        continue;
                    }
                    byte[] reply = answer(frame.toByteArray());
                    frame.reset();
                    out.write(reply);
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                // the link is gone
            }
        }, "inverter");
        thread.setDaemon(true);
        thread.start();
    }

    /** The reply to one frame (without its 0x0D). */
    synchronized byte[] answer(byte[] frame) {
        String text = new String(frame, 0, Math.max(0, frame.length - 2), StandardCharsets.ISO_8859_1);
        boolean query = text.startsWith("!") && text.length() > 2;
        byte[] expected = query ? new CRC().calcC(text) : new CRC().calcB(text);
        if (frame.length < 3 || !Arrays.equals(Arrays.copyOf(expected, frame.length), frame)) {
            badFrames++;
            return new CRC().calcB("(NAK");
        }
        if (query) return new CRC().calcC(text.substring(0, 2) + "(" + query(text.substring(2)));
        return new CRC().calcB(apply(text) ? "(ACK" : "(NAK");
    }

    private String query(String command) {
        switch (command) {
            case "QPI":
                return "PI30";
            case "QID":
                return serial != null ? serial : "NAKss";
            case "QSID":
                return longSerial;
            case "QVFW":
                return "VERFW:00072.70";
            case "QVFW2":
                return "VERFW2:00000.31";
            case "QMOD":
                return mode;
            case "QPIGS":
                return readings;
            case "QPIWS":
                return warnings;
            case "QPIRI":
                return String.join(" ", ratings);
            case "QFLAG":
                return "E" + enabledFlags + "D" + disabledFlags;
            default:
                return "NAKss";
        }
    }

    /** POP0n and PCP0n set QPIRI fields 17 and 18; PEx and PDx turn flag x on and off. */
    private boolean apply(String command) {
        if (command.matches("POP0[0-2]")) {
            ratings[16] = command.substring(4);
        } else if (command.matches("PCP0[0-3]")) {
            ratings[17] = command.substring(4);
        } else if (command.matches("P[ED][a-z]")) {
            String flag = command.substring(2);
            if (!(enabledFlags + disabledFlags).contains(flag)) return false;
            enabledFlags = enabledFlags.replace(flag, "");
            disabledFlags = disabledFlags.replace(flag, "");
            if (command.charAt(1) == 'E') enabledFlags += flag;
            else disabledFlags += flag;
        } else {
            return false;
        }
        return true;
    }
}
