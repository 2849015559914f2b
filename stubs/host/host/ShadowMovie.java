// Stand-in for the device's GIF decoder (android.graphics.Movie), which Robolectric lacks: there
// Movie.decodeStream returns null. Registered for the start and the tests by the line
// `shadows=host.ShadowMovie` in src/test/resources/robolectric.properties.
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Node;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

/**
 * Decodes the GIF with the JDK's ImageIO GIF reader. Each frame is overlaid at its image position on
 * a full-size picture in order (plain overlay: disposal methods are not applied), and the result is
 * kept as ARGB pixels. A frame lasts its GraphicControlExtension delayTime (hundredths of a second)
 * times 10 ms; a delay of 0 counts as 100 ms. duration() is the sum. setTime(t) picks the frame at
 * t modulo the duration; draw paints that frame as a Bitmap at (x, y).
 */
@Implements(Movie.class)
public class ShadowMovie {
    private static final int ZERO_DELAY_MS = 100;

    private int width;
    private int height;
    private final List<int[]> frames = new ArrayList<>();
    private final List<Integer> frameEnds = new ArrayList<>();
    private int current;

    @Implementation
    protected static Movie decodeStream(InputStream is) {
        if (is == null) {
            return null;
        }
        try {
            ImageInputStream in = ImageIO.createImageInputStream(is);
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in, false);
            Node screen = node(reader.getStreamMetadata(), "LogicalScreenDescriptor");
            int width = attr(screen, "logicalScreenWidth");
            int height = attr(screen, "logicalScreenHeight");
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
            ShadowMovie shadow = Shadow.extract(movie);
            shadow.width = width;
            shadow.height = height;
            BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = picture.createGraphics();
            int end = 0;
            int count = reader.getNumImages(true);
            for (int i = 0; i < count; i++) {
                BufferedImage frame = reader.read(i);
                IIOMetadata meta = reader.getImageMetadata(i);
                Node descriptor = node(meta, "ImageDescriptor");
                g.drawImage(frame, attr(descriptor, "imageLeftPosition"), attr(descriptor, "imageTopPosition"), null);
                Node control = node(meta, "GraphicControlExtension");
                int delay = control == null ? 0 : attr(control, "delayTime") * 10;
                end += delay == 0 ? ZERO_DELAY_MS : delay;
                shadow.frames.add(picture.getRGB(0, 0, width, height, null, 0, width));
                shadow.frameEnds.add(end);
            }
            g.dispose();
            reader.dispose();
            return shadow.frames.isEmpty() ? null : movie;
        } catch (IOException e) {
            return null;
        }
    }

    private static Node node(IIOMetadata meta, String name) {
        Node root = meta.getAsTree(meta.getNativeMetadataFormatName());
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals(name)) {
                return n;
            }
        }
        return null;
    }

    private static int attr(Node node, String name) {
        return Integer.parseInt(node.getAttributes().getNamedItem(name).getNodeValue());
    }

    @Implementation
    protected int width() {
        return width;
    }

    @Implementation
    protected int height() {
        return height;
    }

    @Implementation
    protected int duration() {
        return frameEnds.get(frameEnds.size() - 1);
    }

    @Implementation
    protected boolean setTime(int time) {
        int t = time % duration();
        int frame = 0;
        while (frame < frameEnds.size() - 1 && frameEnds.get(frame) <= t) {
            frame++;
        }
        boolean changed = frame != current;
        current = frame;
        return changed;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
        Bitmap bitmap = Bitmap.createBitmap(frames.get(current), width, height, Bitmap.Config.ARGB_8888);
        canvas.drawBitmap(bitmap, x, y, null);
    }
}
