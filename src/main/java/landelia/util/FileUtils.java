package landelia.util;

import landelia.io.EWFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/**
 * This class is generally used to manipulate of <tt>File</tt> objects
 * expressing a list of files.
 * 
 */
public class FileUtils {


    /**
     * Lazily cached shared instances. The initialization is unsynchronized, so concurrent first
     * calls may create duplicates. That is harmless because the comparators hold no state.
     */
    private static Comparator<EWFile> _nameComp;
    private static Comparator<EWFile> _pathComp;



    /**
     * Returns a new <tt>Comparator&lt;EWFile&gt;</tt> instance
     * that compares two <tt>EWFile</tt> objects by their files,
     * in reverse order.
     */
    public static Comparator<EWFile> getEWFileComparator() {
        // A fresh instance on every call, unlike the name and path comparators. Arguments are
        // swapped to give descending File order, which depends on the platform's path comparison
        // rules.
        Comparator<EWFile> ret = new Comparator<EWFile>() {
            public int compare(EWFile fi1, EWFile fi2) {
                return fi2.getFile().compareTo(fi1.getFile());
            }
        };
        return ret;
    }

    /**
     * Returns a <tt>Comparator&lt;EWFile&gt;</tt> instance
     * that compares two <tt>EWFile</tt>s by file name, ignoring case.
     */
    public static Comparator<EWFile> getEWNameComparator() {
        if (_nameComp == null) {
            _nameComp = new Comparator<EWFile>() {
                public int compare(EWFile fi1, EWFile fi2) {
                    // Compares only the last path component, so files with the same name in
                    // different directories compare as equal.
                    return fi1.getFile().getName().compareToIgnoreCase(fi2.getFile().getName());
                }
            };
        }
        return _nameComp;
    }

    /**
     * Returns a <tt>Comparator&lt;EWFile&gt;</tt> instance
     * that compares two <tt>EWFile</tt>s by path, ignoring case.
     */
    public static Comparator<EWFile> getEWPathComparator() {
        if (_pathComp == null) {
            _pathComp = new Comparator<EWFile>() {
                public int compare(EWFile fi1, EWFile fi2) {
                    return fi1.getFile().getPath().compareToIgnoreCase(fi2.getFile().getPath());
                }
            };
        }
        return _pathComp;
    }



    /**
     * <p>Returns a <tt>Comparator&lt;File&gt;</tt>
     * instance that gives priority in order in to files
     * matching the specified extension.</p>
     *
     * @param ext extension that should be given priority in sort order
     *   by the returned instance
     *
     * @return a new <tt>Comparator&lt;File&gt;</tt>
     *  instance that will give files with the specified extension
     *  priority in the sort order.
     *
     * @throws NullPointerException if <tt>ext</tt> is <tt>null</tt>
     */
    public static Comparator<File> getExtensionComparator(String ext) {
        if (null == ext) {
            throw new NullPointerException();
        }
        // The anonymous class captures ext, which must be effectively final. Any reassignment of
        // ext above this line would break compilation.
        return new Comparator<File>() {

            // Make a local copy of the extension.
            private String _ext = ext;

            public int compare(File f1, File f2) {
                String ex1 = FileUtils.getExtension(f1);
                String ex2 = FileUtils.getExtension(f2);
                // Equal extensions, including two files with no extension, are tied. Any two files
                // that both lack the preferred extension are also tied, so a stable sort keeps
                // their input order.
                if (ex1.equals(ex2)) {
                    return 0;
                }
                // Extensions are compared case-sensitively and include the leading dot. ".txt"
                // matches, but "txt" and ".TXT" never do.
                if (ex1.equals(_ext)) {
                    return -1;
                }
                if (ex2.equals(_ext)) {
                    return 1;
                }
                return 0;
            }
        };
    }

    /**
     * <p>Returns a <tt>Comparator&lt;File&gt;</tt>
     * instance that gives priority in order in to files
     * whose extension matches the first extension specified,
     * and then to files whose extension matches the second
     * extension.</p>
     *
     * @param ext0 extension that should be given first priority in sort order
     *   by the returned instance
     * @param ext1 extension that should be given second priority in sort order
     *   by the returned instance
     *
     * @return a new <tt>Comparator&lt;File&gt;</tt>
     *  instance that will give files with the first specified extension
     *  higher priority than any other file. Then, it will prioritize files
     *  with the second extension next.
     *
     * @throws NullPointerException if <tt>ext0</tt> or <tt>ext1</tt> is
     *   <tt>null</tt>
     * @throws IllegalArgumentException if <tt>ext0</tt> equals <tt>ext1</tt>
     */
    public static Comparator<File> getExtensionComparator(String ext0, String ext1) {
        if (null == ext0 || null == ext1) {
            throw new NullPointerException();
        }
        // Equal extensions are rejected because the second priority level would never be reached.
        if (ext0.equals(ext1)) {
            throw new IllegalArgumentException();
        }
        return new Comparator<File>() {

            // Make local copies of the extensions.
            private String _ext0 = ext0;
            private String _ext1 = ext1;

            public int compare(File f1, File f2) {
                String ex1 = FileUtils.getExtension(f1);
                String ex2 = FileUtils.getExtension(f2);
                // Order is: files with ext0 first, then files with ext1, then everything else
                // tied. For example, with ext0=".a" and ext1=".b", the sequence [x.c, y.b, z.a]
                // sorts to [z.a, y.b, x.c].
                if (ex1.equals(ex2)) {
                    return 0;
                }
                if (ex1.equals(_ext0)) {
                    return -1;
                }
                if (ex2.equals(_ext0)) {
                    return 1;
                }
                if (ex1.equals(_ext1)) {
                    return -1;
                }
                if (ex2.equals(_ext1)) {
                    return 1;
                }
                return 0;
            }
        };
    }

    /**
     * Returns a <tt>Comparator&lt;EWFile&gt;</tt> instance that sorts
     * encrypted files before unencrypted ones.
     */
    public static Comparator<EWFile> getEncryptedComparator() {
        return new Comparator<EWFile>() {
            public int compare(EWFile f1, EWFile f2) {
                // Only the encrypted flag matters, so all files within each group tie and a stable
                // sort preserves their order.
                if (f1.isEncrypted() == f2.isEncrypted()) {
                    return 0;
                }
                if (f1.isEncrypted() && !f2.isEncrypted()) {
                    return -1;
                }
                return 1;
            }
        };
    }

    /**
     * Returns true if the given <tt>path</tt> ends with the
     * specified <tt>ext</tt>, ignoring case.
     * 
     * @param path the path to examine
     * @param ext the extension to look for
     * @return true if <tt>path</tt> ends with <tt>ext</tt>; false otherwise
     */
    public static boolean hasExtension(String path, String ext) {
        // If ext is longer than path, the start offset is negative and regionMatches returns false
        // instead of throwing. An empty ext always matches.
        return
                path.regionMatches(
                        true,
                        path.length() - ext.length(),
                        ext, 0,
                        ext.length());
    }

    /**
     * Returns true if the path for the given <tt>file</tt> ends
     * with the specified <tt>ext</tt>, ignoring case.
     * 
     * @param file the file to test for the specified extension.
     * @param ext an extension to look for.
     * @return true if the path for the given <tt>file</tt> ends
     *  with the specified <tt>ext</tt>, ignoring case.
     * @throws NullPointerException if <tt>file</tt> or <tt>ext</tt>
     *  is <tt>null</tt>
     */
    public static boolean hasExtension(File file, String ext) {
        if (null == file || null == ext) {
            throw new NullPointerException();
        }
        String path = file.getPath();
        return hasExtension(path, ext);
    }

    /**
     * Returns the extension of the given <tt>file</tt>, including the
     * leading "<tt>.</tt>", which may be the empty string.
     * 
     * @param file the <tt>file</tt> to get the extension for, which
     *  must not be <tt>null</tt>. Directories are OK.
     * @return the extension of the specified file, or
     *  the empty string if it has none
     * @throws NullPointerException if the given <tt>file</tt> is <tt>null</tt>
     */
    public static String getExtension(File file) {
        if (null == file) {
            throw new NullPointerException();
        }
        String fileName = file.getName();
        // A dot at index 0 (a hidden file such as ".profile") or at the very end ("name.") yields
        // no extension. For example, "a.tar.gz" gives ".gz".
        int extensionPointer = fileName.lastIndexOf('.');
        if (extensionPointer > 0 && extensionPointer < fileName.length() - 1) {
            return fileName.substring(extensionPointer);
        }
        return "";
    }

    /**
     * <p>Returns the given extension <tt>ext</tt>
     * without the leading
     * "<tt>.</tt>" if one exists and converted to lowercase.</p>
     *
     * @param ext the extension to normalize
     * @return a string representing the given extension
     *  without the leading "<tt>.</tt>" and converted to lower case.
     *
     * @throws NullPointerException if <tt>ext</tt> is <tt>null</tt>
     * @throws IllegalArgumentException if the extension begins with
     *  a period but has nothing after it
     */
    public static String normalizeExtension(String ext) {
        if (null == ext) {
            throw new NullPointerException();
        }
        if (ext.startsWith(".")) {
            // A lone "." is rejected. The empty string passes through and returns "", which lets
            // getNormalizedExtension handle files with no extension.
            if (ext.length() < 2) {
                throw new IllegalArgumentException("invalid extension: " + ext);
            }
            ext = ext.substring(1).toLowerCase();
            return ext;
        }
        return ext.toLowerCase();
    }

    /**
     * <p>Returns the extension of the given <tt>file</tt> as
     * as provided by <tt>getExtension(<var>file</var>)</tt>
     * without the leading
     * "<tt>.</tt>" if one exists and converted to lowercase.</p>
     *
     * @param file pointer to the file from which to get the normalized
     *  extension
     * @return a string representing the extension of given file
     *  without the leading "<tt>.</tt>" and converted to lower case,
     *  if one exists; the empty string otherwise.
     *
     * @throws NullPointerException if
     *  <tt>file</tt> is <tt>null</tt>
     */
    public static String getNormalizedExtension(File file) {
        // Never throws IllegalArgumentException, because getExtension never returns a lone ".".
        return normalizeExtension(getExtension(file));
    }

    /**
     * <p>Returns the longest starting-from-the-left piece of
     * the paths in given <b>files</b> that leads to a <b>directory</b>
     * common to them all.
     *
     * @param files a collection of files to generate the base path for
     *
     * @return the base path for the given <b>files</b>
     * @throws NullPointerException if no <b>files</b> were given
     * @throws java.util.NoSuchElementException if there are no files in
     *  the collection
     */
    public static String getBasePath(Collection<File> files) {
        if (null == files) {
            throw new NullPointerException("no files given");
        }
        // The min and max use File's natural, platform-specific path ordering. An empty collection
        // makes Collections.min throw NoSuchElementException.
        return getBasePath(Collections.min(files).getAbsolutePath(),
                Collections.max(files).getAbsolutePath());
    }

    /**
     * <p>Returns the longest starting-from-the-left piece of
     * the paths in given <b>files</b> that leads to a <b>directory</b>
     * common to them all.
     *
     * @param files a collection of files to generate the base path for
     *
     * @return the base path for the given <b>files</b>
     * @throws NullPointerException if no <b>files</b> were given
     * @throws java.util.NoSuchElementException if there are no files in
     *  the collection
     */
    public static String getEWBasePath(Collection<EWFile> files) {
        if (null == files) {
            throw new NullPointerException("no files given");
        }
        // The min and max use EWFile's natural ordering, so EWFile must be Comparable. That
        // ordering is then trusted to bound the common prefix of all the files.
        String m1 = Collections.min(files).getFile().getAbsolutePath();
        String m2 = Collections.max(files).getFile().getAbsolutePath();
        return getBasePath(m1, m2);
    }

    /**
     * <p>Returns the longest starting-from-the-left piece of
     * the paths in given <var>path0</var> or <var>path1</var>
     * path that leads to a <b>directory</b>
     * common to them all.
     *
     * @param path0 the first path
     * @param path1 the second path
     *
     * @return the common base path of both paths
     * @throws NullPointerException if either <var>path0</var>
     *  or <var>path1</var>
     *  are <tt>null</tt>
     */
    public static String getBasePath(String path0, String path1) {
        if (null == path0 || null == path1) {
            throw new NullPointerException("both paths must be specified");
        }
        // The comparison is capped at the last separator of the shorter-pathed file, so a shared
        // file-name prefix is never counted.
        int i = Math.min(
                path0.lastIndexOf(File.separatorChar),
                path1.lastIndexOf(File.separatorChar));
        int endBasePath = 0;
        // Bounds the loop so that charAt stays within both strings.
        int j = Math.min(Math.min(path0.length(), path1.length()), i + 1);
        // Only positions just past a separator are recorded, so the result always ends in a
        // separator or is empty. For example, with File.separatorChar '/', "/a/bc/x" and "/a/bd/y"
        // give "/a/".
        for (i = 0; i < j; i++) {
            if (path0.charAt(i) != path1.charAt(i)) {
                return path0.substring(0, endBasePath);
            }
            if (path0.charAt(i) == File.separatorChar) {
                endBasePath = i + 1;
            }
        }
        return path0.substring(0, endBasePath);
    }

    /**
     * Returns the total size, in bytes, of the given
     * set of files.
     * 
     * @param files a non-<tt>null</tt> array which denotes the files
     *  to sum up the size of
     * @throws NullPointerException if <tt>files</tt> is <tt>null</tt>
     */
    public static long totalSize(EWFile[] files) {
        if (files == null) {
            throw new NullPointerException();
        }
        return totalSize(Arrays.asList(files));
    }

    /**
     * Directories are dropped by expandEWFileList rather than walked, so files inside a directory
     * are not counted. Unreadable files add 0.
     */
    public static long totalSize(List<EWFile> files) {
        if (files == null) {
            throw new NullPointerException();
        }
        long l = 0;
        for (EWFile f : expandEWFileList(files)) {
            if (f != null) {
                if (f.getFile().isFile() && f.getFile().canRead()) {
                    l += f.getFile().length();
                }
            }
        }
        return l;
    }

    /**
     * <p>Given a <tt>List</tt> of <tt>File</tt> instances,
     * returns a <tt>List</tt>
     * of all files in the specified <tt>files</tt> and all files
     * that are descendants of directories in them. Directories
     * themselves are not included.
     *
     * @param files a <tt>List</tt> of files or directories. The list
     *  must not be <tt>null</tt>
     *
     * @return a <tt>List</tt> containing all of the components of given
     *  <tt>files</tt> that are actual files, expanding out any directories
     *  to the files therein.
     *
     * @throws NullPointerException if <tt>files</tt> is <tt>null</tt>.
     */
    public static List<File> expandFileList(List<File> files) {
        if (null == files) {
            throw new NullPointerException();
        }
        List<File> ret = new LinkedList<File>();
        for (File f : files) {
            if (null == f) {
                LOG.warning("Null file ignored");
                continue;
            }
            if (!f.exists()) {
                LOG.warning("File does not exist and will be ignored.");
                continue;
            }
            if (f.isDirectory()) {
                // listFiles returns null on an I/O error or when access is denied. That directory
                // is skipped with a warning.
                File[] children = f.listFiles();
                if (null == children) {
                    LOG.warning("Error listing directory " + f);
                    continue;
                }
                // This recurses per directory. A symbolic link cycle could make the recursion run
                // without end, since nothing tracks visited directories.
                ret.addAll(expandFileList(Arrays.asList(children)));
                continue;
            }
            if (f.isFile()) {
                ret.add(f);
                continue;
            }
            // Reached for entries that exist but are neither a regular file nor a directory, such
            // as device nodes. This aborts the whole expansion.
            throw new IllegalArgumentException("Unreadable file: " + f);
        }
        return ret;
    }

    /**
     * <p>Given a <tt>List</tt> of <tt>EWFile</tt> instances,
     * returns a <tt>List</tt> of the <tt>EWFile</tt>
     * instances in given <tt>files</tt> that exist and are
     * actually files.</p>
     *
     * @param files a <tt>List</tt> of files or directories. The list
     *  must not be <tt>null</tt>
     *
     * @return a <tt>List</tt> containing all of the components of given
     *  <tt>files</tt> that are actual files; directories are ignored.
     *
     * @throws NullPointerException if <tt>files</tt> is <tt>null</tt>.
     */
    public static List<EWFile> expandEWFileList(List<EWFile> files) {
        if (null == files) {
            throw new NullPointerException();
        }
        List<EWFile> ret = new LinkedList<EWFile>();
        for (EWFile ewFile : files) {
            if (null == ewFile) {
                LOG.warning("Null file ignored");
                continue;
            }
            File f = ewFile.getFile();
            if (!f.exists()) {
                LOG.warning("File does not exist and will be ignored.");
                continue;
            }
            if (f.isDirectory()) {
                LOG.warning("File is a directory and will be ignored.");
                continue;
            }
            if (f.isFile()) {
                ret.add(ewFile);
                continue;
            }
            // Same as in expandFileList: a special file aborts the whole call instead of being
            // skipped.
            throw new IllegalArgumentException("Unreadable file: " + ewFile);
        }
        return ret;
    }

    /**
     * <p>Stores the <em>resource</em> at the given <tt>uri</tt>
     * to the specified directory.</p>
     * <p>
     * The last component of the <b>path</b> part of the given
     * <tt>uri</tt> is used as the name of the file.</p>
     * <p>
     * Once the <em>resource</em> at the given <tt>uri</tt> is saved,
     * the path is returned to the file that holds the copy of
     * content from the given <tt>uri</tt>.
     *
     * @param uri the URL of the resource to copy
     * @param dir the path to a directory which will
     *  receive the file copy
     *
     * @return the <b>path</b> to the copy of the content from the given <tt>uri</tt>,
     *  or <tt>null</tt> if the <tt>uri</tt> does not name a file
     *
     * @throws IOException if the writing process fails
     * @throws IllegalArgumentException if <em>dir</em> is not a directory
     * @throws NullPointerException if either <em>dir</em> or <em>uri</em> are <tt>null</tt>.
     */
    public static final String saveResourceToFile(
            URL uri,
            String dir) throws IOException {
        if (null == dir || null == uri) {
            throw new NullPointerException();
        }
        if (!(new File(dir).isDirectory())) {
            throw new IllegalArgumentException("path must be a directory");
        }
        // Percent-escapes are decoded before the name is taken, so "a%20b.txt" is saved as "a
        // b.txt". A '+' also decodes to a space.
        String sname = URLDecoder.decode(uri.getPath(), "UTF-8");
        // Legal file names will not contain the file separator,
        // so starting from the end, look for one.
        int i = Math.max(sname.lastIndexOf('/'), sname.lastIndexOf(File.separatorChar));
        // Searches for '/', as URL paths use, and for File.separatorChar, which a decoded path may hold.
        if (-1 != i) {
            // Retain the name after the last file separator.
            sname = sname.substring(i + 1);
        }
        // A path ending in '/' leaves an empty name, so nothing is fetched or written.
        if (sname.length() == 0) {
            // The given uri does not specify the file name.
            return null;
        }
        // Build the target file from the dir and the file name.
        File fname = new File(dir, sname);


        // These must be declared outside so that we can close them
        // in the <finally> block.
        InputStream in = null;
        // Declared before the try so the finally block can close both streams and delete the file.
        FileOutputStream out = null;
        boolean success = false;
        try {
            in = uri.openStream();
            out = new FileOutputStream(fname);

            StreamUtils.copy(in, out);
            success = true;
        }
        finally {
            try {
                // If openStream throws, in is null. The resulting NullPointerException is caught
                // by the generic Exception handler, and so is one from out.
                in.close();
            }
            catch (Exception e) {
                // Disregard
            }
            try {
                out.close();
            }
            catch (Exception e) {
                // Disregard
            }
            // On any failure after the target file was opened, the possibly partial file is deleted.
            // A failure in openStream leaves any existing file of the same name alone.
            if (false == success && null != out) {
                try {
                    fname.delete();
                }
                catch (Exception e) {
                    LOG.warning("Error deleting partially stored file: " + e);
                }
            }
        }
        return fname.getPath();
    }

    /**
     * Locks the <tt>file</tt> and returns the created <tt>FileLock</tt>.
     * This is an OS-level file lock, and is typically released when the
     * JVM exits. To unlock the file, simply call <tt>close()</tt>
     * on the returned <tt>FileLock</tt> object.
     * 
     * @param file the file to lock
     * @return a live <tt>FileLock</tt> which remains in effect until
     *  its <tt>close()</tt> method is called.
     * @throws IOException if there is a problem creating the lock
     */
    public static final FileLock lockFile(File file) throws IOException {
        // Opening a FileOutputStream truncates or creates the file, so locking erases any existing
        // contents. The stream is not returned, so its channel stays open until the lock's channel
        // is closed.
        FileOutputStream fos = new FileOutputStream(file);
        FileChannel fc = fos.getChannel();
        // This blocks until the exclusive lock is acquired. It throws OverlappingFileLockException
        // if this JVM already holds a lock on the file.
        return fc.lock();
    }

    /**
     * The logger name says "landelia.ui" although the class is in landelia.util, so its level must be
     * configured under that name.
     */
    public static final Logger LOG = Logger.getLogger("landelia.ui.FileUtils");
}
