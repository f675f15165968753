/*
 * Tests the image resize service with the request the background-image item builds: a blank
 * 400x200 PNG resized toward 100x100 under three ratio and crop settings, and a text file named
 * like an image, which must raise ImageResizeException.
 */
package utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImageResizeServiceTest {

	/** The request the Background Image item makes, for a 400x200 picture and a 100x100 screen. */
	private BufferedImage resize(boolean keepRatio, boolean crop) throws Exception {
		// Every call writes the same two files, so each output overwrites the last.
		File dir = new File("target/test-home/resize");
		dir.mkdirs();
		File source = new File(dir, "wall.png");
		ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", source);
		File destination = new File(dir, "out.jpg");
		ImageResizeRequest request = new ImageResizeRequest();
		request.setSourceFilePath(source.toString());
		request.setTargetHeight(100);
		request.setTargetWidth(100);
		request.setMaintainAspect(keepRatio);
		request.setCropToAspect(crop);
		request.setResizeAction(ImageResizeAction.ALWAYS);
		request.setDestinationFilePath(destination.toString());
		new ImageResizeService().resize(request);
		return ImageIO.read(destination);
	}

	@Test
	public void backgroundImageFollowsRatioAndCropOptions() throws Exception {
		// Cropping to aspect cuts the 2:1 picture to the 1:1 box, giving exactly 100x100.
		BufferedImage cropped = resize(true, true);
		assertEquals(100, cropped.getWidth());
		assertEquals(100, cropped.getHeight());
		// Fitting 400x200 into 100 wide scales it by 1/4, so the height becomes 200/4 = 50.
		BufferedImage fitted = resize(true, false);
		assertEquals(100, fitted.getWidth());
		assertEquals(50, fitted.getHeight());
		// Without the ratio kept, the picture is stretched to the full height of 100.
		BufferedImage stretched = resize(false, false);
		assertEquals(100, stretched.getHeight());
	}

	@Test
	public void notAnImageIsRefused() throws Exception {
		File text = new File("target/test-home/resize/notes.jpg");
		text.getParentFile().mkdirs();
		// The file holds only text, so reading it as an image must fail despite its .jpg name.
		java.nio.file.Files.write(text.toPath(), "hello".getBytes());
		ImageResizeRequest request = new ImageResizeRequest();
		request.setSourceFilePath(text.toString());
		request.setDestinationFilePath(text.toString() + ".png");
		request.setTargetWidth(10);
		request.setTargetHeight(10);
		try {
			new ImageResizeService().resize(request);
			// Reaching this line means the service accepted the text file.
			fail();
		} catch (ImageResizeException e) {
		}
	}
}
