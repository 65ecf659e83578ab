import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads images (.gf, .jpg and .png resources all hold ordinary image data) and keeps them in a
 * path cache until clear() is called. The bytes come through Util.readBytes with the pack index
 * asked first.
 */
public final class ImageLoader {
	/** Loaded images by path. */
	private static Hashtable cache = new Hashtable();

	private ImageLoader() {
	}

	/**
	 * Returns the image at path, or null if it is missing or cannot be decoded. Never throws.
	 */
	public static Image load(String path) {
		if (path == null || path.length() == 0) {
			return null;
		}
		Image image = (Image) cache.get(path);
		if (image != null) {
			return image;
		}
		try {
			byte[] data = Util.readBytes(path, true);
			if (data == null) {
				return null;
			}
			image = Image.createImage(data, 0, data.length);
		} catch (Throwable e) {
			// A missing or broken image is reported as null; callers try another name or skip it.
			return null;
		}
		cache.put(path, image);
		return image;
	}

	/** Empties the loader cache; images still held in fields stay valid. */
	public static void clear() {
		cache.clear();
	}

	/**
	 * Loads the image at path for the given slot; the slot does not select anything else, so this
	 * is load(path) (null for an empty path).
	 */
	public static Image loadIndexed(String path, int index) {
		return load(path);
	}
}
