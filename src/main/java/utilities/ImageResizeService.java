package utilities;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Resizes an image file as an ImageResizeRequest says and writes it in the format of the
 * destination's extension.
 */
public class ImageResizeService {

	public void resize(ImageResizeRequest request) {
		BufferedImage source;
		try {
			source = ImageIO.read(new File(request.getSourceFilePath()));
		} catch (Exception e) {
			throw new ImageResizeException("Cannot read " + request.getSourceFilePath() + ": " + e.getMessage());
		}
		if (source == null)
			throw new ImageResizeException("Not an image: " + request.getSourceFilePath());
		write(scale(source, request.getTargetWidth(), request.getTargetHeight(), request.isMaintainAspect(), request.isCropToAspect()),
				request.getDestinationFilePath());
	}

	/**
	 * Stretches to w x h, or keeps the aspect: fitting inside w x h, or filling it and cutting the
	 * centre when crop.
	 */
	static BufferedImage scale(BufferedImage source, int w, int h, boolean maintainAspect, boolean crop) {
		int sw = source.getWidth(), sh = source.getHeight();
		int dw = w, dh = h, outW = w, outH = h;
		if (maintainAspect) {
			double ratio = crop ? Math.max((double) w / sw, (double) h / sh) : Math.min((double) w / sw, (double) h / sh);
			dw = Math.max(1, (int) Math.round(sw * ratio));
			dh = Math.max(1, (int) Math.round(sh * ratio));
			if (!crop) {
				outW = dw;
				outH = dh;
			}
		}
		BufferedImage out = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(source, (outW - dw) / 2, (outH - dh) / 2, dw, dh, null);
		g.dispose();
		return out;
	}

	/** Writes the image in the format of the file's extension (png when there is none). */
	static void write(BufferedImage image, String destination) {
		String name = destination.toLowerCase();
		String format = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "png";
		if (format.equals("jpeg"))
			format = "jpg";
		BufferedImage out = image;
		if (format.equals("jpg") || format.equals("bmp")) {
			out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = out.createGraphics();
			g.drawImage(image, 0, 0, java.awt.Color.WHITE, null);
			g.dispose();
		}
		try {
			if (!ImageIO.write(out, format, new File(destination)) && !ImageIO.write(out, "png", new File(destination)))
				throw new ImageResizeException("Cannot write " + destination);
		} catch (java.io.IOException e) {
			throw new ImageResizeException("Cannot write " + destination + ": " + e.getMessage());
		}
	}
}
