import com.google.common.io.Files;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JToggleButton;

import org.imgscalr.Scalr;
import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarInputStream;

public class Archieve
{
    private String dirName = "imageTemp\\";

    /**
     * Holds the paths of extracted pages (supported images only) as Strings, in archive entry
     * order, which is the page order.
     */
    ArrayList comic = new ArrayList();

    /**
     * Index into comic of the page on screen, kept between 0 and comic.size()-1 by the load
     * methods.
     */
    private int page = 0;

    private static final int BUFFER_SIZE = 4096;

    public void loadZip(File file) throws IOException
    {
        comic.clear();
        // Each load extracts into a fresh temp folder, so files from earlier archives never mix
        // into this one.
        File tmp = Files.createTempDir();
        dirName = tmp.getPath() + File.separator;

        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(file))) {
            ZipEntry entry = zipIn.getNextEntry();
            // iterates over entries in the zip file
            while (entry != null) {
                // Entry names are joined to the temp folder as given, and isInsideDir checks the
                // result before anything is written.
                String filePath = dirName + entry.getName();
                // entries that resolve outside the extraction folder are skipped
                if (isInsideDir(tmp, filePath)) {
                    if (!entry.isDirectory()) {
                        // if the entry is a file, extracts it
                        extractFile(zipIn, filePath);
                    } else {
                        // if the entry is a directory, make the directory
                        File dir = new File(filePath);
                        dir.mkdir();
                    }
                }
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        }

    }

    public void loadTar(File file) throws IOException
    {
        comic.clear();
        // An IOException ends extraction and is passed on, as loadZip does.
        try {
            File tmp = Files.createTempDir();
            dirName = tmp.getPath() + File.separator;
            try (TarInputStream tarIn = new TarInputStream( new FileInputStream( file ))) {
                TarEntry entry = null;

                while( (entry = tarIn.getNextEntry()) != null ){
                    String filePath = dirName + entry.getName();
                    // entries that resolve outside the extraction folder are skipped
                    if (isInsideDir(tmp, filePath)) {
                        if (!entry.isDirectory()) {
                            // if the entry is a file, extracts it
                            extractFile(tarIn, filePath);
                        } else {
                            // if the entry is a directory, make the directory
                            File dir = new File(filePath);
                            dir.mkdir();
                        }
                    }
                }
            }
        }catch(IOException e){
            throw e;
        }
    }

    /**
     * Appending the separator keeps a sibling such as "abc2" from passing as inside "abc".
     * Canonical paths resolve "..", so an entry "../x.png" under /tmp/abc becomes /tmp/x.png and
     * is rejected.
     */
    private boolean isInsideDir(File base, String filePath) throws IOException
    {
        String basePath = base.getCanonicalPath() + File.separator;
        return new File(filePath).getCanonicalPath().startsWith(basePath);
    }

    public JLabel loadFirst(JLabel LabelImg) throws IOException
    {
        if(!comic.isEmpty()) {
            
            Image img = ImageIO.read(new File((String) comic.get(0)));
            // The label must already have a nonzero size, because getScaledInstance rejects a zero
            // width or height.
            Image resultingImage = img.getScaledInstance(LabelImg.getWidth(), LabelImg.getHeight(), Image.SCALE_SMOOTH);
            ImageIcon icon = new ImageIcon(resultingImage);
            LabelImg.setIcon(icon);
            page = 0;
        }
        return LabelImg;
    }

    public JLabel loadLast(JLabel LabelImg) throws IOException
    {
        if(!comic.isEmpty()) {
            
            Image img = ImageIO.read(new File((String) comic.get(comic.size()-1)));
            Image resultingImage = img.getScaledInstance(LabelImg.getWidth(), LabelImg.getHeight(), Image.SCALE_SMOOTH);
            ImageIcon icon = new ImageIcon(resultingImage);
            LabelImg.setIcon(icon);
            page = comic.size()-1;
        }
        return LabelImg;
    }

    public JLabel loadPrev(JLabel LabelImg) throws IOException
    {
        // At page 0 nothing changes, so page never goes negative.
        if(!comic.isEmpty() && page>0) {
            
            Image img = ImageIO.read(new File((String) comic.get(page-1)));
            Image resultingImage = img.getScaledInstance(LabelImg.getWidth(), LabelImg.getHeight(), Image.SCALE_SMOOTH);
            ImageIcon icon = new ImageIcon(resultingImage);
            LabelImg.setIcon(icon);
            page--;
        }
        return LabelImg;
    }

    public JLabel loadNext(JLabel LabelImg) throws IOException
    {
        // With 5 pages and page at 4, nothing changes and the current icon stays.
        if(!comic.isEmpty() && page<comic.size()-1) {
            
            Image img = ImageIO.read(new File((String) comic.get(page+1)));
            Image resultingImage = img.getScaledInstance(LabelImg.getWidth(), LabelImg.getHeight(), Image.SCALE_SMOOTH);
            ImageIcon icon = new ImageIcon(resultingImage);
            LabelImg.setIcon(icon);
            page++;
        }
        return LabelImg;
    }

    public JButton loadIcons(String fileName, JButton label){
        ImageIcon img = new ImageIcon(fileName);
        Image image = img.getImage();

        // Uses the height for both sides, so a 30 px high button gets a 30 x 30 icon.
        Image resultingImage = image.getScaledInstance(label.getHeight(), label.getHeight(), Image.SCALE_DEFAULT); // scale it to a square of the button's height
        img.setImage(resultingImage);

        label.setIcon(img);
        return label;
    }

    public JToggleButton loadIcons(String fileName, JToggleButton label){
        ImageIcon img = new ImageIcon(fileName);
        Image image = img.getImage();

        Image resultingImage = image.getScaledInstance(label.getHeight(), label.getHeight(), Image.SCALE_DEFAULT); // scale it to a square of the button's height
        img.setImage(resultingImage);

        label.setIcon(img);
        return label;
    }

    public JLabel loadIcons(String fileName, JLabel label){
        ImageIcon img = new ImageIcon(fileName);

        label.setIcon(img);
        return label;
    }

    /**
     * Extracts a zip entry (file entry)
     * @param zipIn
     * @param filePath
     * @throws IOException
     */
    private void extractFile(ZipInputStream zipIn, String filePath)
            throws FileNotFoundException, IOException {
        // An archive need not list a page's folders as entries of their own.
        new File(filePath).getParentFile().mkdirs();
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))) {
            System.out.println(filePath);
            byte[] bytesIn = new byte[BUFFER_SIZE];
            int read = 0;
            // For an archive stream, -1 marks the end of the current entry, not of the whole
            // archive.
            while ((read = zipIn.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
            // The path is recorded only after its bytes are copied, so every path in comic names
            // an extracted file.
            // Other files are extracted but are not pages.
            if (supportedFile(filePath))
                comic.add(filePath);
        }
    }

    /**
     * Extracts a tar entry (file entry)
     * @param tarIn
     * @param filePath
     * @throws IOException
     */
    private void extractFile(TarInputStream tarIn, String filePath)
            throws IOException {
        new File(filePath).getParentFile().mkdirs();
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))) {
            System.out.println(filePath);
            byte[] bytesIn = new byte[BUFFER_SIZE];
            int read = 0;
            while ((read = tarIn.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
            // Other files are extracted but are not pages.
            if (supportedFile(filePath))
                comic.add(filePath);
        }
    }

    public JLabel resize(JLabel LabelImg, int width, int height){
        if(!comic.isEmpty()) {
            
            // Needs an ImageIcon already set by a load method; each call rescales the current
            // icon, not the file on disk.
            ImageIcon currentIcon = (ImageIcon)LabelImg.getIcon();
            Image img = currentIcon.getImage();
            BufferedImage inImg= Archieve.convertToBufferedImage(img);
            // Scalr fits the image within width x height and keeps its proportions.
            Image resultingImage = Scalr.resize(inImg, width, height, Scalr.OP_ANTIALIAS);
            ImageIcon icon = new ImageIcon(resultingImage);
            LabelImg.setIcon(icon);
        }
        return LabelImg;
    }

    public static BufferedImage convertToBufferedImage(Image img) {
        if (img instanceof BufferedImage) {
            return (BufferedImage) img;
        }

        // Create a buffered image with an alpha channel
        BufferedImage bimage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);

        // Draw the image on to the buffered image
        Graphics2D g = bimage.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();

        return bimage;
    }

    private boolean supportedFile(String name){
        // Lowercasing lets ".PNG" and ".Jpg" match.
        name = name.toLowerCase();

        if(name.endsWith(".png"))
            return true;
        if(name.endsWith(".jpg"))
            return true;
        if(name.endsWith(".jpeg"))
            return true;
        if(name.endsWith(".bmp"))
            return true;
        if(name.endsWith(".wbmp"))
            return true;

        return false;
    }

    public boolean archiveEmpty(){
        return comic.isEmpty();
    }
}
