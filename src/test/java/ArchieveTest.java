/*
 * Tests Archieve against real zip and tar archives built in a JUnit temporary folder. content
 * writes each entry's bytes to a file, archive packs those files under the entry names, and pages
 * reads Archieve's comic list back as paths relative to the extraction folder. The tests check
 * which entries become pages and in what order, how the loads step through pages and stop at the
 * ends, and what icon sizes land on labels and buttons. Pages are told apart by the colour of the
 * shown icon's centre pixel, since scaling changes their sizes.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarOutputStream;

class ArchieveTest
{
    /**
     * Entry i is filled with COLOURS[i % 3], so a three-image archive holds red, green and blue
     * pages in entry order.
     */
    private static final Color[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE};

    /**
     * JUnit creates this folder for each test; every entry file and archive is written into it.
     */
    @TempDir
    File dir;

    private final Archieve archieve = new Archieve();

    /**
     * Writes the i-th entry's content to a file: a folder for a name ending in "/", an image of
     * the i-th colour, 10 * (i + 1) x 10, for an image name, else a line of text.
     */
    private File content(int i, String name) throws IOException
    {
        // Named by index, not by entry name, so names with folders or "../" never shape the
        // temporary path.
        File file = new File(dir, "entry" + i);
        if (name.endsWith("/")) {
            file.mkdir();
        } else if (name.matches(".*\\.(png|bmp|jpg)")) {
            // Width grows with the index, so entry 0 is 10x10 and entry 2 is 30x10.
            BufferedImage img = new BufferedImage(10 * (i + 1), 10, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(COLOURS[i % COLOURS.length]);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.dispose();
            // The extension doubles as the ImageIO format name, so "p2.bmp" is written as BMP.
            ImageIO.write(img, name.substring(name.lastIndexOf('.') + 1), file);
        } else {
            Files.writeString(file.toPath(), "not a page");
        }
        return file;
    }

    /** Packs the entries as tar for a name ending in ".cbt", else as zip. */
    private File archive(String name, String... names) throws IOException
    {
        File archive = new File(dir, name);
        // Only the ".cbt" suffix selects tar; "comic.cbz" gives a zip.
        boolean tar = name.endsWith(".cbt");
        try (OutputStream out = tar ? new TarOutputStream(new FileOutputStream(archive))
                : new ZipOutputStream(new FileOutputStream(archive))) {
            for (int i = 0; i < names.length; i++) {
                File file = content(i, names[i]);
                if (tar) {
                    ((TarOutputStream) out).putNextEntry(new TarEntry(file, names[i]));
                } else {
                    ((ZipOutputStream) out).putNextEntry(new ZipEntry(names[i]));
                }
                // Folder entries get a header but no bytes.
                if (file.isFile()) {
                    out.write(Files.readAllBytes(file.toPath()));
                }
            }
        }
        return archive;
    }

    /** The names of the pages, each checked to be an extracted file in the load's folder. */
    private List<String> pages(File folder)
    {
        List<String> names = new ArrayList<>();
        // comic is iterated as Object and each element is cast to a path string; a listed page
        // that was not extracted as a file fails the test.
        for (Object path : archieve.comic) {
            File page = new File((String) path);
            assertTrue(page.isFile());
            // Relativizing turns a page under ch1 into "ch1" + File.separator + "p3.png", which is
            // why the expectations build names with File.separator.
            names.add(folder.toPath().relativize(page.toPath()).toString());
        }
        return names;
    }

    private static int colour(JLabel label)
    {
        BufferedImage img = Archieve.convertToBufferedImage(((ImageIcon) label.getIcon()).getImage());
        // Masking drops the alpha byte so the pixel compares with plain RGB values such as
        // 0xFF0000 for red.
        return img.getRGB(img.getWidth() / 2, img.getHeight() / 2) & 0xFFFFFF;
    }

    @Test
    void loadZipExtractsPagesInEntryOrderIntoTheirFoldersAndSkipsEntriesOutsideTheFolder() throws IOException
    {
        // Deleted first, so its absence afterwards shows the "../" entry was not written into the
        // system temp folder.
        File escaped = new File(System.getProperty("java.io.tmpdir"), "archieve-test-escaped.png");
        escaped.delete();
        archieve.loadZip(archive("comic.cbz", "p2.png", "../archieve-test-escaped.png", "ComicInfo.xml", "p1.jpg",
                "ch1/p3.png"));
        // The first listed page is "p2.png", the first entry, so its parent is the extraction
        // folder.
        File folder = new File((String) archieve.comic.get(0)).getParentFile();
        // The escaping entry and ComicInfo.xml are expected to be absent, and the pages keep
        // archive order, not name order.
        assertEquals(List.of("p2.png", "p1.jpg", "ch1" + File.separator + "p3.png"), pages(folder));
        assertFalse(escaped.exists());
    }

    @Test
    void loadTarExtractsPagesInEntryOrderIncludingFolders() throws IOException
    {
        // The "ch1/" folder entry and the non-image Thumbs.db are expected to yield no pages.
        archieve.loadTar(archive("comic.cbt", "p2.png", "ch1/", "ch1/Thumbs.db", "ch1/p1.png", "ch2/p3.png"));
        File folder = new File((String) archieve.comic.get(0)).getParentFile();
        assertEquals(List.of("p2.png", "ch1" + File.separator + "p1.png", "ch2" + File.separator + "p3.png"),
                pages(folder));
    }

    @Test
    void archiveEmptyTellsWhetherTheLastLoadFoundPages() throws IOException
    {
        archieve.loadZip(archive("comic.cbz", "p1.png"));
        assertFalse(archieve.archiveEmpty());
        // Rewrites the same archive name, so this load sees only a folder entry and no pages.
        archieve.loadZip(archive("comic.cbz", "empty/"));
        assertTrue(archieve.archiveEmpty());
    }

    @Test
    void pagingShowsEachPageAtTheLabelSizeAndStopsAtTheEnds() throws IOException
    {
        archieve.loadZip(archive("comic.cbz", "p1.png", "p2.bmp", "p3.png"));
        JLabel label = new JLabel();
        // Sized by hand since no window lays the label out; the 10x10 first page is expected to
        // fill the whole 40x20.
        label.setSize(40, 20);

        archieve.loadFirst(label);
        assertEquals(40, label.getIcon().getIconWidth());
        assertEquals(20, label.getIcon().getIconHeight());
        assertEquals(0xFF0000, colour(label));
        Icon first = label.getIcon();
        // At the first page, previous leaves the same icon object in place.
        archieve.loadPrev(label);
        assertSame(first, label.getIcon());

        archieve.loadNext(label);
        assertEquals(0x00FF00, colour(label));
        archieve.loadLast(label);
        assertEquals(0x0000FF, colour(label));
        Icon last = label.getIcon();
        // At the last page, next likewise keeps the icon unchanged.
        archieve.loadNext(label);
        assertSame(last, label.getIcon());
        archieve.loadPrev(label);
        // Previous from the last page shows the green middle page, so loadLast moved the position
        // to the final page.
        assertEquals(0x00FF00, colour(label));
    }

    @Test
    void resizeFitsTheShownPageKeepingItsProportions() throws IOException
    {
        archieve.loadZip(archive("comic.cbz", "p1.bmp"));
        JLabel label = new JLabel();
        label.setSize(200, 100);
        archieve.loadFirst(label);

        // The 10x10 page is shown at the label's 200x100 first, so fitting that 2:1 icon into
        // 100x100 gives 100x50.
        archieve.resize(label, 100, 100);
        assertEquals(100, label.getIcon().getIconWidth());
        assertEquals(50, label.getIcon().getIconHeight());
    }

    @Test
    void loadIconsGivesAButtonASquareIconAsHighAsTheButton() throws IOException
    {
        JButton button = new JButton();
        button.setSize(80, 30);
        // Entry 1 is a 20x10 image, yet the 80x30 button is expected to get a 30x30 icon, sized by
        // the button's height.
        archieve.loadIcons(content(1, "icon.png").getPath(), button);
        assertEquals(30, button.getIcon().getIconWidth());
        assertEquals(30, button.getIcon().getIconHeight());
    }
}
