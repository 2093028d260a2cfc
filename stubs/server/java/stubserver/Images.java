/*
 * Replacement for the app's backend (test stand-in, not the real service): images.
 * Every image is a plain solid-colour PNG made at run time: the named images of data/catalog.json (dealer
 * background, banner, logo, accessory icons), scaled by resize.php, and the car photos, coloured after the car.
 */
package stubserver;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Map;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

final class Images {

    private static final int MAX = 2048;

    private Images() {
    }

    /** images/<name>: the named image at its own size. */
    static byte[] original(StubServer s, String name) {
        JSONObject image = s.catalog.optJSONObject("images").optJSONObject(name);
        return image == null ? null : png(image.optInt("width"), image.optInt("height"), color(image.optString("color")));
    }

    /**
     * resize.php?imageUrl=…&width=…&height=…[&contentMode=scaleAspectFill]: the named image (the last path segment of
     * imageUrl) scaled. Fill gives exactly width × height; otherwise the image keeps its aspect ratio and fits the
     * sizes given.
     */
    static byte[] resize(StubServer s, Map<String, String> q) {
        String url = q.getOrDefault("imageUrl", "");
        String name = url.substring(url.lastIndexOf('/') + 1);
        if (name.contains("?")) name = name.substring(0, name.indexOf('?'));
        JSONObject image = s.catalog.optJSONObject("images").optJSONObject(name);
        if (image == null) return null;
        double w0 = image.optInt("width"), h0 = image.optInt("height");
        double w = Search.num(q.get("width"), 0), h = Search.num(q.get("height"), 0);
        if (!"scaleAspectFill".equals(q.get("contentMode")) || w <= 0 || h <= 0) {
            double scale = w > 0 && h > 0 ? Math.min(w / w0, h / h0) : w > 0 ? w / w0 : h > 0 ? h / h0 : 1;
            w = w0 * scale;
            h = h0 * scale;
        }
        return png((int) Math.round(w), (int) Math.round(h), color(image.optString("color")));
    }

    /** photos/[imageBase/]<objectID>/<W>x<H>/<name>: that car's photo, coloured after the car, at that size. */
    static byte[] photo(StubServer s, String path) {
        String[] part = path.split("/");
        if (part.length < 3) return null;
        JSONObject car = s.car(part[part.length - 3]);
        String[] size = part[part.length - 2].split("x");
        String name = part[part.length - 1];
        if (car == null || size.length != 2) return null;
        JSONArray images = car.optJSONArray("images");
        int index = -1;
        for (int i = 0; images != null && i < images.length(); i++) if (images.optString(i).equals(name)) index = i;
        if (index < 0) return null;
        int rgb = color(s.catalog.optJSONObject("colors").optString(car.optString("kleur"), "#777777"));
        double shade = Math.max(0.4, 1 - 0.15 * index); // each further photo a little darker
        int r = (int) (((rgb >> 16) & 255) * shade), g = (int) (((rgb >> 8) & 255) * shade), b = (int) ((rgb & 255) * shade);
        return png((int) Search.num(size[0], 0), (int) Search.num(size[1], 0), (r << 16) | (g << 8) | b);
    }

    private static int color(String hex) {
        try {
            return Integer.parseInt(hex.replace("#", ""), 16);
        } catch (NumberFormatException e) {
            return 0x777777;
        }
    }

    static byte[] png(int width, int height, int rgb) {
        int w = Math.max(1, Math.min(MAX, width)), h = Math.max(1, Math.min(MAX, height));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
