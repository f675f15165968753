package utilities;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.List;

import javax.imageio.ImageIO;

import net.sf.image4j.codec.ico.ICODecoder;

public class ImageUtils {

	/**
	 * Writes a width x height thumbnail of source to destination, in the destination's format.
	 * mode 0: source is a web address; 1: an .ico file (its largest image); 2: a local image file.
	 * keepRatio fits the image inside width x height instead of stretching it.
	 */
	public void createThumbnail(String source, String destination, int width, int height, boolean keepRatio,
			int mode) {
		BufferedImage image;
		try {
			if (mode == 0) {
				image = ImageIO.read(new URL(source));
			} else if (mode == 1) {
				image = null;
				List<BufferedImage> icons = ICODecoder.read(new File(source));
				for (BufferedImage icon : icons)
					if (image == null || icon.getWidth() > image.getWidth())
						image = icon;
			} else {
				image = ImageIO.read(new File(source));
			}
		} catch (Exception e) {
			throw new ImageResizeException("Cannot read " + source + ": " + e.getMessage());
		}
		if (image == null)
			throw new ImageResizeException("Not an image: " + source);
		ImageResizeService.write(ImageResizeService.scale(image, width, height, keepRatio, false), destination);
	}

	/** Perceived brightness of a colour, 0 (black) to 255 (white). */
	public static int getBrightness(Color c) {
		return (c.getRed() * 299 + c.getGreen() * 587 + c.getBlue() * 114) / 1000;
	}
}
