/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package utilities;

public class ImageResizeException extends RuntimeException {
    private static final long serialVersionUID = -6253251769828893171L;

    public ImageResizeException(String message) {
        super(message);
    }
}
