package unnamed;

/**
 * What ExternalImageOpener reports to: the opened picture's path with its EXIF orientation in
 * degrees as text, or an error.
 */
public interface ImageOpenListener {

    void onImageOpened(String path, String orientation, int code);

    void onError(String message);

    void onMessage(String message);
}
