package utilities;

/**
 * Selects when a resize is applied, compared with a target size.
 */
public enum ImageResizeAction {
    /**
     * Always apply the resize operation.
     */
    ALWAYS,
    /**
     * Only apply the resize operation if the image is larger than the specified size.
     */
    IF_LARGER,
    /**
     * Only apply the resize operation if the image is smaller than the specified size.
     */
    IF_SMALLER,
    /**
     * No matter what, don't apply resize operation.
     */
    NEVER
}
