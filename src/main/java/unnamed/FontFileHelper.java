package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

/**
 * Reads the family name of a TrueType / OpenType font (or of the first font of a collection) from
 * its "name" table.
 */
public class FontFileHelper {

    /**
     * Size in bytes, 0 for a missing or unreadable file or a folder.
     */
    public long getFileSize(File file) {
        return file != null && file.isFile() && file.canRead() ? file.length() : 0L;
    }

    /**
     * Family name (name id 1), the Windows English record first; null when the file is no font or
     * cannot be read.
     */
    public String getFontName(String path) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            long fontOffset = 0;
            if (file.readInt() == 0x74746366) { // "ttcf": a collection, take its first font
                file.readInt();
                if (file.readInt() < 1) return null;
                fontOffset = file.readInt() & 0xFFFFFFFFL;
            }
            file.seek(fontOffset + 4);
            final int numTables = file.readUnsignedShort();
            for (int i = 0; i < numTables; i++) {
                file.seek(fontOffset + 12 + 16L * i);
                if (file.readInt() == 0x6E616D65) { // "name"
                    file.readInt();
                    return readFamilyName(file, file.readInt() & 0xFFFFFFFFL);
                }
            }
        } catch (Throwable ignored) {
        } finally {
            IoUtils.closeQuietly(file);
        }
        return null;
    }

    private static String readFamilyName(RandomAccessFile file, long tableOffset) throws IOException {
        file.seek(tableOffset + 2);
        final int count = file.readUnsignedShort();
        final long stringOffset = tableOffset + file.readUnsignedShort();
        String name = null;
        int rank = 0;
        for (int i = 0; i < count; i++) {
            file.seek(tableOffset + 6 + 12L * i);
            final int platformId = file.readUnsignedShort();
            final int encodingId = file.readUnsignedShort();
            final int languageId = file.readUnsignedShort();
            final int nameId = file.readUnsignedShort();
            final int length = file.readUnsignedShort();
            final int offset = file.readUnsignedShort();
            if (nameId != 1 || length == 0) continue;
            final int recordRank;
            final Charset charset;
            if (platformId == 3 || platformId == 0) {
                recordRank = platformId == 3 && languageId == 0x409 ? 3 : 2;
                charset = Charset.forName("UTF-16BE");
            } else if (platformId == 1 && encodingId == 0) {
                recordRank = 1;
                charset = Charset.forName("ISO-8859-1");
            } else {
                continue;
            }
            if (recordRank > rank) {
                final byte[] bytes = new byte[length];
                file.seek(stringOffset + offset);
                file.readFully(bytes);
                name = new String(bytes, charset).trim();
                rank = recordRank;
            }
        }
        return name == null || name.isEmpty() ? null : name;
    }
}
