package landelia.util;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * This class provides methods for working with JAR
 * files and archive files in general.
 */
public class JarUtils {

    /** Obtain a list of the entries in a jar file.
     *  @param jarFile The <tt>JarFile</tt> to list entries for.
     *  @return a list of <tt>JarEntry</tt> objects.
     */
    public static List<JarEntry> getEntries(JarFile jarFile) {
        Enumeration<JarEntry> entries = jarFile.entries();
        List<JarEntry> r = new LinkedList<JarEntry>();
        while (entries.hasMoreElements()) {
            r.add(entries.nextElement());
        }
        return r;
    }

    /**
     * <p>Returns a <tt>JarFile</tt> that points to the source for the class
     * specified.</p>
     *
     * @param c Specifies the <tt>Class</tt> to find a <tt>JarFile</tt>
     *          for.
     *
     * @return the <tt>JarFile</tt> that contains the specified
     *   class file.
     *
     * @throws <tt>IOException</tt> if there is a problem obtaining the
     *         <tt>JarFile</tt>.
     */
    public static JarFile getJarFile(Class<?> c)
    throws IOException {
        // The URL from getContainingJarUrl is always in jar: form, so the cast inside getJarFile
        // matches.
        return getJarFile(JarUtils.getContainingJarUrl(c));
    }

    /**
     * <p>Returns a <tt>JarFile</tt> located at the given <tt>url</tt>.</p>
     *
     * @param url Specifies the path to the JAR file to get.
     *
     * @return the JAR file located at the specified URL.
     *
     * @throws <tt>IOException</tt> if there is a problem obtaining the
     *         <tt>JarFile</tt>.
     */
    public static JarFile getJarFile(URL url)
    throws IOException {
        JarURLConnection connection = (JarURLConnection)url.openConnection();
        // Disabling caches gives a JarFile that is not shared with other URL connections, so
        // closing it does not affect them.
        connection.setUseCaches(false);
        JarFile jarFile = connection.getJarFile();
        return jarFile;
    }

    /**
     * <p>Returns a URL to the JAR file that contains the specified class.</p>
     *
     * @param c Specifies the <tt>Class</tt> to get a JAR URL for.
     *
     * @return the URL to the JAR file that the class is being loaded from.
     *
     * @throws <tt>MalformedURLException</tt> if it is not possible derive a URL.
     */
    public static URL getContainingJarUrl(Class<?> c)
    throws MalformedURLException {
        // getCodeSource can be null for classes from the bootstrap loader, in which case this line
        // throws NullPointerException.
        URL url = c.getProtectionDomain().getCodeSource().getLocation();
        if (!url.getProtocol().equalsIgnoreCase("jar")) {
            // Wraps a file URL such as "file:/x/app.jar" into "jar:file:/x/app.jar!/". A directory
            // location is wrapped the same way and will fail later when the JAR is opened.
            url = new URL("jar:" + url.toString() + "!/");
        }
        return url;
    }
}
