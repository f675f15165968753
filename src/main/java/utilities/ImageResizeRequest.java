/*
 * Holds the settings of one image resize, with defaults that keep the aspect ratio and do not
 * crop.
 */
package utilities;

/**
 * What ImageResizeService.resize does: the source and destination files, the target size, and
 * how the aspect ratio is kept.
 */
public class ImageResizeRequest {
	private String sourceFilePath;
	private String destinationFilePath;
	/**
	 * Both sizes stay 0 unless set; with the aspect kept, ImageResizeService.scale raises any size
	 * to at least 1 pixel, but a stretched 0 reaches the BufferedImage constructor, which rejects
	 * it.
	 */
	private int targetWidth;
	private int targetHeight;
	private boolean maintainAspect = true;
	/**
	 * Crop matters only when the aspect is kept: 400x200 into 100x100 takes the larger ratio, 0.5,
	 * draws 200x100 at x = -50 and keeps the centred 100x100.
	 */
	private boolean cropToAspect = false;
	private ImageResizeAction resizeAction = ImageResizeAction.ALWAYS;

	public String getSourceFilePath() { return sourceFilePath; }
	public void setSourceFilePath(String sourceFilePath) { this.sourceFilePath = sourceFilePath; }
	public String getDestinationFilePath() { return destinationFilePath; }
	public void setDestinationFilePath(String destinationFilePath) { this.destinationFilePath = destinationFilePath; }
	public int getTargetWidth() { return targetWidth; }
	public void setTargetWidth(int targetWidth) { this.targetWidth = targetWidth; }
	public int getTargetHeight() { return targetHeight; }
	public void setTargetHeight(int targetHeight) { this.targetHeight = targetHeight; }
	public boolean isMaintainAspect() { return maintainAspect; }
	public void setMaintainAspect(boolean maintainAspect) { this.maintainAspect = maintainAspect; }
	public boolean isCropToAspect() { return cropToAspect; }
	public void setCropToAspect(boolean cropToAspect) { this.cropToAspect = cropToAspect; }
	public ImageResizeAction getResizeAction() { return resizeAction; }
	public void setResizeAction(ImageResizeAction resizeAction) { this.resizeAction = resizeAction; }
}
