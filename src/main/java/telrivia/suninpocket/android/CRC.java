package telrivia.suninpocket.android;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Builds command frames for the inverter: the text, its CRC-16/XMODEM as two bytes and 0x0D. A CRC
 * byte that equals 0x28, 0x0D or 0x0A is sent one higher, so it cannot be read as a frame mark.
 */
public class CRC {

	/**
	 * For "!gQPIGS": the whole string, then the CRC of the command without its two-character
	 * prefix ("QPIGS").
	 */
	public byte[] calcC(String frame) {
		return build(frame, frame.substring(2));
	}

	/**
	 * For "POP02": the command, its CRC.
	 */
	public byte[] calcB(String command) {
		return build(command, command);
	}

	private byte[] build(String text, String command) {
		byte[] head = text.getBytes(StandardCharsets.ISO_8859_1);
		int crc = crc16(command.getBytes(StandardCharsets.ISO_8859_1));
		byte[] frame = Arrays.copyOf(head, head.length + 3);
		frame[head.length] = shift(crc >> 8);
		frame[head.length + 1] = shift(crc);
		frame[head.length + 2] = 0x0D;
		return frame;
	}

	private byte shift(int value) {
		int b = value & 0xFF;
		return (byte) (b == 0x28 || b == 0x0D || b == 0x0A ? b + 1 : b);
	}

	/**
	 * CRC-16/XMODEM: polynomial 0x1021, initial value 0.
	 */
	public static int crc16(byte[] data) {
		int crc = 0;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}
}
