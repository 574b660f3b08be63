package landelia.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

public class SysUtils {
	public static final Logger LOG = 
		Logger.getLogger("landelia.util.SysUtils");
	
	/**
	 * Used to obtain the class loader for the AT-SPI API.
	 */
	private static class Stub {}
	
	/**
	 * The ClassLoader that corresponds to our organization and installation in
	 * the current context.
	 */
	public static final ClassLoader _LOADER;
	
	static {
		try {
			// The loader of a nested class of this class, so resources are looked up from the same
			// place that loaded SysUtils.
			_LOADER = Stub.class.getClassLoader();
		} catch (Exception exc) {
			throw new ExceptionInInitializerError(exc.getMessage());
		}
	}
	
	/**
	 * Convenience method for getting the direct URL for a static resource in
	 * our file system tree via a file-system-independent path.  Simply calls
	 * _LOADER.getResource().
	 * 
	 * @param name The resource path.
	 * @return The resource URL, or null if it is not found.
	 */
	public static URL getResource(String name) {
		return _LOADER.getResource(name);
	}
	
	/**
	 * Convenience method for loading and returning the contents of a text file
	 * of our file system tree via a file-system-independent path.
	 * 
	 * @param path The resource path.
	 * @return The text content of the resource.
	 */
	public static String loadTextResource(String path) throws IOException {
		URL fileUrl = getResource(path);
		StringBuffer stringBuf = null;
		InputStreamReader reader = null;
		
		try {
			// A missing resource makes fileUrl null and throws a NullPointerException, which reaches
			// the caller as does an I/O error. Decoding uses the platform default charset.
			reader = new InputStreamReader(fileUrl.openStream());
			for (int c = reader.read(); c != -1; c = reader.read()) {
				if (stringBuf == null) {
					stringBuf = new StringBuffer();
				}
				stringBuf.append((char)c);
			}
		} finally {
			if (reader != null)
				reader.close();
		}
		
		// an empty resource leaves the buffer unset
		return stringBuf == null ? "" : stringBuf.toString();
	}
	
	/**
	 * Obtain the URL of the currently executing .jar file (container).
	 * 
	 * @param   clazz   A class residing within the current .jar file.
	 * @return	URL to the .jar file.
	 */
	public static URL getContainingJarUrl(Class<?> clazz) {
		String className = clazz.getName().replace('.', '/');
		String classJar = className + ".class";
		ClassLoader classLoader = clazz.getClassLoader();
		URL classUrl = classLoader.getResource(classJar);
		if ( null == classUrl ) return null;
		String urlStr = classUrl.toString();
		if ( ! urlStr.startsWith("jar:") ) return null; // not packaged
		// Strips the "jar:" prefix and everything from the last "!": for example,
		// "jar:file:/a/b.jar!/x/Y.class" becomes "file:/a/b.jar".
		urlStr = urlStr.substring(4,urlStr.lastIndexOf("!"));
		try {
			URL jarUrl = new URL(urlStr);
			return jarUrl;
		} catch (MalformedURLException e) {
			return null;
		}
	}
	
	/**
	 * Like Thread.sleep(), but detects whether the thread was interrupted and
	 * continues sleeping for the remainder of the given number of 
	 * milliseconds. 
	 * 
	 * @param ms
	 *            The time to sleep in milliseconds.
	 */
	public static void pause(final long ms) {
		final long start = System.nanoTime();

		// Remaining time is recomputed from the monotonic clock after each wake. For example, with
		// ms=100 and an interrupt at 30 ms, 70 ms remain. Interrupts are ignored and the interrupt
		// status is not restored.
		for (long remaining = ms; remaining > 0; remaining = ms
				- (System.nanoTime() - start) / 1000000L)
			try {
				Thread.sleep(remaining);
			} catch (final InterruptedException ie) {
			} // ignore
	}
}
