/*
 * Builds a Swing window that opens a comic archive, chosen in a file dialog or given as the first
 * command-line argument, and pages through it with buttons. All buttons and the resize listener
 * share one Archieve and one label: each paging button passes the label to one of Archieve's page
 * loads, and the listener asks Archieve to rescale the shown page when the label changes size.
 * Opening picks tar or zip reading from the file name, then shows the first page unless the
 * archive has none. Read failures become message dialogs and are not rethrown.
 */
import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The program's window: opens a comic archive and pages through it with Archieve.
 */
public class ComicReader
{
    /** One of Archieve's page loads, as a button calls it. */
    private interface PageLoad
    {
        /**
         * Lets addButton take the page loads as method references; the declared IOException is
         * what allows each click to catch a failed read.
         */
        JLabel load(JLabel LabelImg) throws IOException;
    }

    /**
     * The only Archieve for the window's lifetime, so the paging buttons act on whatever the last
     * open loaded.
     */
    private final Archieve archieve = new Archieve();
    private final JFrame frame = new JFrame("Comic Reader");
    private final JLabel LabelImg = new JLabel("", SwingConstants.CENTER);

    public static void main(String[] args)
    {
        // Swing components are built and used on the event dispatch thread, so the window is built
        // there, not on the main thread.
        SwingUtilities.invokeLater(() -> new ComicReader().show(args));
    }

    private void show(String[] args)
    {
        JPanel buttons = new JPanel();
        JButton open = new JButton("Open");
        open.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                open(chooser.getSelectedFile());
            }
        });
        buttons.add(open);
        // These references fit PageLoad because each load takes the label and may throw
        // IOException.
        addButton(buttons, "First", archieve::loadFirst);
        addButton(buttons, "Previous", archieve::loadPrev);
        addButton(buttons, "Next", archieve::loadNext);
        addButton(buttons, "Last", archieve::loadLast);

        LabelImg.addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e)
            {
                // A load that failed part way leaves pages but no icon for resize to scale.
                if (LabelImg.getIcon() != null) {
                    archieve.resize(LabelImg, LabelImg.getWidth(), LabelImg.getHeight());
                }
            }
        });

        // Closing the window ends the JVM.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(LabelImg, BorderLayout.CENTER);
        frame.add(buttons, BorderLayout.SOUTH);
        frame.setSize(800, 1000);
        frame.setVisible(true);
        // Opened only once the window shows, so the label has a size to scale the page to.
        if (args.length > 0) {
            open(new File(args[0]));
        }
    }

    private void addButton(JPanel buttons, String text, PageLoad load)
    {
        JButton button = new JButton(text);
        button.addActionListener(e -> {
            try {
                load.load(LabelImg);
            } catch (IOException ex) {
                // The error is reported per click, so a page that cannot be read does not escape
                // the listener.
                JOptionPane.showMessageDialog(frame, "Cannot read the page: " + ex.getMessage());
            }
        });
        buttons.add(button);
    }

    private void open(File file)
    {
        try {
            // The lowercased name decides the format: "Comic.CBT" or "x.tar" is read as tar, and
            // any other name, such as "x.cbz", is read as zip.
            if (file.getName().toLowerCase().matches(".*\\.(cbt|tar)")) {
                archieve.loadTar(file);
            } else {
                archieve.loadZip(file);
            }
            // Checked after loading so that an archive without pages gets a message and no page
            // load.
            if (archieve.archiveEmpty()) {
                JOptionPane.showMessageDialog(frame, file.getName() + " has no pages.");
            } else {
                archieve.loadFirst(LabelImg);
            }
        } catch (IOException e) {
            // Failures from either loader or from showing the first page all end here, reported
            // with the file name.
            JOptionPane.showMessageDialog(frame, "Cannot read " + file.getName() + ": " + e.getMessage());
        }
    }
}
