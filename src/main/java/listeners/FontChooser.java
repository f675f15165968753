/*
 * Shows a modal dialog with two AWT lists, one of installed font families and one of fixed sizes,
 * with the stored choice preselected (SansSerif and 16 if none is stored). Each single click
 * redraws a preview label. Apply stores the family under font_style and the size under font_size
 * in UI.node. If the given tab pane has any tabs, it then calls the given mouse listener's
 * mouseClicked with a null event so the tabs can take the new font.
 */
package listeners;

import net.sf.nimrod.NimRODLookAndFeel;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.List;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

/**
 * Shows a dialog to choose the font name and size, stored in the preferences.
 */
public class FontChooser implements ActionListener {

    JTabbedPane tabOpened;
    /**
     * Called as ac.mouseClicked(null), so its handler must accept a null event.
     */
    MouseAdapter ac;

    public FontChooser(MouseAdapter listener, JTabbedPane tabs) {
        ac = listener;
        tabOpened = tabs;
    }
    // Text used for preview areas
    protected String displayText = "Hello World!";
    protected String[] fontList;
    // Lists showing fonts:
    protected List fontNameChoice;
    // Lists showing sizes:
    protected List fontSizeChoice;
    // List of font sizes:
    protected String[] fontSizes = {"8", "10", "12", "14",
        "16", "18", "20", "24",
        "28", "32", "36", "40"
    };
    // Preview elements:

    protected JLabel previewArea;
    /**
     * Created once with the object, so every opening of the chooser reuses this same dialog.
     */
    final JDialog jd = new JDialog();

    /**
     * Opens the font chooser dialog; on apply the chosen font is saved and
     * the open tabs are refreshed.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        jd.setTitle("Font Style Chooser");
        jd.setSize(400, 300);
        jd.setModal(true);
        // Centred on the program window size: with UI.WIDTH 1000 and UI.HEIGHT 700 the corner
        // lands at (300, 200).
        jd.setLocation((UI.WIDTH - 400) / 2, (UI.HEIGHT - 300) / 2);
        jd.setResizable(false);
        Image refreshIcon1 = Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/images/font.png"));
        jd.setIconImage(refreshIcon1);
        JPanel top = new JPanel();


        // Add font name list:
        fontNameChoice = new List(10);
        fontNameChoice.setBackground(NimRODLookAndFeel.getWhite());
        fontNameChoice.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent event) {
                // Any single click previews the choice; the first click of a double click already
                // has count 1, so it previews as well.
                if (event.getClickCount() == 1) {
                    previewFont();
                }

            }
        });
        top.add(fontNameChoice);

        fontList = (GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        for (int i = 0; i < fontList.length; i++) {
            fontNameChoice.add(fontList[i]);
            // If the stored family is not installed, no row is selected.
            if (UI.node.get("font_style", "SansSerif").equals(fontList[i])) {
                fontNameChoice.select(i);
            }
        }

        // Add font size list:
        fontSizeChoice = new List(8);
        fontSizeChoice.setBackground(NimRODLookAndFeel.getWhite());
        top.add(fontSizeChoice);

        // Fill the size list:
        for (int i = 0; i < fontSizes.length; i++) {
            fontSizeChoice.add(fontSizes[i]);
            // A stored size missing from fontSizes, such as 15, leaves no row selected.
            if (Integer.parseInt(fontSizes[i]) == UI.node.getInt("font_size", 16)) {
                fontSizeChoice.select(i);
            }
        }
        fontSizeChoice.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent event) {
                if (event.getClickCount() == 1) {
                    previewFont();
                }
            }
        });

        jd.add(top, BorderLayout.NORTH);

        // Add preview area
        previewArea = new JLabel(displayText, SwingConstants.CENTER);
        previewArea.setPreferredSize(new Dimension(250, 50));
        jd.add(previewArea, BorderLayout.CENTER);

        JPanel bot = new JPanel();
       
        JButton okButton = new JButton("Apply ");
        bot.add(okButton);
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                UI.node.put("font_style", fontNameChoice.getSelectedItem());
                UI.node.putInt("font_size", Integer.parseInt(fontSizeChoice.getSelectedItem()));
                if (tabOpened.getTabCount() > 0) {
                    // The null event is passed only to trigger the listener's refresh of the open
                    // tabs.
                    ac.mouseClicked(null);
                }
                jd.dispose();
            }
        });

        jd.add(bot, BorderLayout.SOUTH);

        // The preview is set before setVisible, because the modal setVisible blocks until the
        // dialog closes.
        previewFont();
        jd.setVisible(true);

    }

    /** Update the font used in the preview area. */
    protected void previewFont() {
        String resultName = fontNameChoice.getSelectedItem();

        String resultSizeName = fontSizeChoice.getSelectedItem();
        // The preview is drawn 3 points smaller than the chosen size: choosing "16" shows a
        // 13-point font.
        int resultSize = Integer.parseInt(resultSizeName) - 3;

        Font resultFont;

        // Create actual Font object:
        resultFont = new Font(resultName, Font.PLAIN, resultSize);
        previewArea.setFont(resultFont);
    }
}
