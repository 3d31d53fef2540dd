/*
 * A Robolectric test of GifFrameDecoder reading several frames from one stream. Each readFrame
 * call must leave the stream just after the frame it returned, so that the next call starts at the
 * following image.
 */
package gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {

    /**
     * Takes ints so that values above 127 can be written plainly; the cast keeps the low eight
     * bits.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    // two 1x1 frames on a global table of red, green, blue, white: the first is red with green
    // transparent and one more data sub-block after its end code, the second is green
    @Test
    public void laterFramesKeepTheGlobalTableAndFollowTheDataSubBlocks() throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes(
                'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0x81, 0, 0,
                0xff, 0, 0, 0, 0xff, 0, 0, 0, 0xff, 0xff, 0xff, 0xff,
                0x21, 0xf9, 4, 1, 0, 0, 1, 0,
                0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 0x01, 1, 0x3b, 0,
                0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4c, 0x01, 0,
                0x3b));
        GifFrameDecoder decoder = new GifFrameDecoder();
        // getPixel returns packed ARGB with full alpha, so these constants are the opaque forms of
        // the colours named in the comment above.
        assertEquals(0xffff0000, decoder.readFrame(in).getBitmap().getPixel(0, 0));
        // The same decoder and stream are reused, so this call must start where the first frame
        // ended.
        GifDecoder.Frame second = decoder.readFrame(in);
        assertNotNull(second);
        assertEquals(0xff00ff00, second.getBitmap().getPixel(0, 0));
    }
}
