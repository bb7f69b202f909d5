package unnamed;

import java.io.File;

/**
 * File name helpers: name and extension of a path, and a free name for a new file in a folder.
 */
public class FileNames {

    public static String getFileName(String path) {
        if (path == null) return "";
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /** The extension without its dot, or an empty string. */
    public static String getExtension(String name) {
        String fileName = getFileName(name);
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 ? fileName.substring(dot + 1) : "";
    }

    public static String removeExtension(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        int slash = name.lastIndexOf('/');
        return dot > slash ? name.substring(0, dot) : name;
    }

    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    /**
     * A file in dir with the given name, or with "_1", "_2" ... before the extension when that
     * name is taken. Null when the name has no base part.
     */
    public static File resolveFile(File dir, String name) {
        String base = removeExtension(name);
        if (base.trim().isEmpty()) return null;
        String ext = getExtension(name);
        String suffix = ext.isEmpty() ? "" : "." + ext;
        File file = new File(dir, base + suffix);
        for (int index = 1; file.exists(); index++) {
            file = new File(dir, base + "_" + index + suffix);
        }
        return file;
    }
}
