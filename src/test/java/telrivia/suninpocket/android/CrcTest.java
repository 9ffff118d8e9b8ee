/*
 * Checks both frame builders of CRC against fixed bytes: the query form, whose CRC skips a
 * two-character prefix, and the command form, whose CRC byte is shifted off a frame mark.
 */
package telrivia.suninpocket.android;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class CrcTest {

    /**
     * Each char becomes one byte, the same as ISO-8859-1 gives for these ASCII texts.
     */
    private static byte[] frame(String text, int... tail) {
        byte[] frame = new byte[text.length() + tail.length];
        for (int i = 0; i < text.length(); i++) frame[i] = (byte) text.charAt(i);
        for (int i = 0; i < tail.length; i++) frame[text.length() + i] = (byte) tail[i];
        return frame;
    }

    @Test
    public void queryFrameCarriesTheCrcOfTheCommandWithoutItsPrefix() {
        assertArrayEquals(frame("!gQPIGS", 0xB7, 0xA9, 0x0D), new CRC().calcC("!gQPIGS"));
    }

    @Test
    public void commandFrameShiftsACrcByteThatLooksLikeAFrameMark() {
        // The CRC of POP02 is 0xE20A; 0x0A goes out as 0x0B.
        assertArrayEquals(frame("POP02", 0xE2, 0x0B, 0x0D), new CRC().calcB("POP02"));
    }
}
