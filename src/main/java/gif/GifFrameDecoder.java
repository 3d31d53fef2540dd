/*
 * Wraps each decoded bitmap with the position, delay, disposal and transparency values set while
 * decoding it, and returns null after the last frame.
 */
package gif;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;

public class GifFrameDecoder extends GifDecoder {

    public GifFrameDecoder() {
        super();
    }

    public Frame readFrame(InputStream inputStream) throws IOException{
        Bitmap bitmap =readBitmap(inputStream);
        if (bitmap!=null){
            return new Frame(bitmap, frameLeft, frameTop, delay, disposalMethod, userInputFlag, hasTransparency, transparentIndex);
        }

        return null;
    }
}
