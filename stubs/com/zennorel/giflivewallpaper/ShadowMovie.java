// Stand-in for android.graphics.Movie, which decodes nothing under Robolectric: a shadow whose frames
// come from the JDK's GIF reader. src/test/resources/robolectric.properties registers it.
package com.zennorel.giflivewallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Element;

@Implements(Movie.class)
public class ShadowMovie {

    private final List<Bitmap> frames = new ArrayList<>();
    private final List<Integer> delays = new ArrayList<>(); // msecs
    private int time;

    @Implementation
    protected static Movie decodeStream(InputStream is) {
        try {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(ImageIO.createImageInputStream(is));
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
            ShadowMovie shadow = Shadow.extract(movie);
            // Each frame is drawn at its place over the ones before it, on a screen the size of the first.
            int width = reader.getWidth(0), height = reader.getHeight(0);
            BufferedImage screen = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; i < reader.getNumImages(true); i++) {
                Element frame = (Element) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                Element place = (Element) frame.getElementsByTagName("ImageDescriptor").item(0);
                Element control = (Element) frame.getElementsByTagName("GraphicControlExtension").item(0);
                // Each frame is always drawn over the earlier ones, whatever disposal method the
                // GIF names, whereas Android's own GIF decoding honours it.
                screen.getGraphics().drawImage(reader.read(i), Integer.parseInt(place.getAttribute("imageLeftPosition")),
                        Integer.parseInt(place.getAttribute("imageTopPosition")), null);
                int[] pixels = screen.getRGB(0, 0, width, height, null, 0, width);
                shadow.frames.add(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
                shadow.delays.add(control == null ? 0 : 10 * Integer.parseInt(control.getAttribute("delayTime")));
            }
            return movie;
        } catch (IOException e) {
            return null; // as Movie does
        }
    }

    @Implementation
    protected int duration() {
        return delays.stream().mapToInt(Integer::intValue).sum();
    }

    @Implementation
    protected boolean setTime(int relativeMilliseconds) {
        time = relativeMilliseconds;
        return true;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
        int frame = 0;
        // After the last frame's delay the last frame stays on screen for any later time;
        // Android's Movie wraps no time itself either.
        for (int t = time; frame < frames.size() - 1 && t >= delays.get(frame); frame++) {
            t -= delays.get(frame);
        }
        canvas.drawBitmap(frames.get(frame), x, y, null);
    }
}
