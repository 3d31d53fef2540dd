package ru.evvara.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import gif.GifDecoder;
import gif.GifFrameDecoder;

/*
 * Smileys of the message lists: <img src='draw://smileN'> is the app's own smileN.gif
 */
public class SmileyImageGetter implements Html.ImageGetter {

    private final HashMap<String, Drawable> smileys = new HashMap<String, Drawable>();

    // decodes the smileys that the html names, sized by the screen density
    public void prepareImages(Context context, float scaledDensity, TextView textView, String html) {
        Resources resources = context.getResources();
        Matcher matcher = Pattern.compile("draw://(smile\\d+)").matcher(html);
        while (matcher.find()) {
            String source = matcher.group();
            int id = resources.getIdentifier(matcher.group(1), "drawable", context.getPackageName());
            // A name with no resource gives id 0 and is skipped, and so is a smiley decoded by an
            // earlier call; the map is never cleared, so it keeps growing across messages.
            if (id == 0 || smileys.containsKey(source)) continue;
            try {
                InputStream in = resources.openRawResource(id);
                GifDecoder.Frame frame = new GifFrameDecoder().readFrame(in);
                in.close();
                if (frame == null) continue;
                Bitmap bitmap = frame.getBitmap();
                Drawable drawable = new BitmapDrawable(resources, bitmap);
                // The bounds scale the frame's pixel size: a frame 16 pixels wide at scaledDensity
                // 1.5 is drawn 24 pixels wide.
                drawable.setBounds(0, 0, (int) (bitmap.getWidth() * scaledDensity), (int) (bitmap.getHeight() * scaledDensity));
                smileys.put(source, drawable);
            } catch (Exception e) {
                // the smiley stays out
            }
        }
    }

    @Override
    public Drawable getDrawable(String source) {
        return smileys.get(source);
    }
}
