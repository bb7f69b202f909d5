/*
 * Checks FontFileHelper against a real TrueType file and a plain text file: the family name is
 * read from the font, null is returned for a non-font, and the size is the file length, or 0 for a
 * directory.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FontFileHelperTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void readsTheFamilyNameAndSizeOfAFontFile() throws Exception {
        File font = temp.newFile("font.ttf");
        // Needs DejaVu Sans installed at this path on the test machine; without it the copy throws
        // and the test fails.
        Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").toPath(), font.toPath(), StandardCopyOption.REPLACE_EXISTING);
        FontFileHelper helper = new FontFileHelper();
        assertEquals("DejaVu Sans", helper.getFontName(font.getPath()));
        assertEquals(font.length(), helper.getFileSize(font));

        File text = temp.newFile("notes.txt");
        Files.write(text.toPath(), "not a font".getBytes("UTF-8"));
        assertNull(helper.getFontName(text.getPath()));
        assertEquals(0L, helper.getFileSize(temp.getRoot()));
    }
}
