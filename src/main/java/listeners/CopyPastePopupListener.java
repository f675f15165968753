/*
 * Gives a text field a right-click Copy/Paste menu and double-click select-all. Both press and
 * release go to maybeShowPopup because platforms raise the popup trigger on different ones of the
 * two events. The menu is rebuilt on every such event and is shown only when the event is the
 * trigger. Paste replaces the field's whole text with the clipboard contents, and Copy copies the
 * whole text whatever the selection.
 */
package listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import utilities.TextTransfers;

public class CopyPastePopupListener extends MouseAdapter {
    private JTextField url_bar;

    public CopyPastePopupListener(JTextField bar) {
        url_bar = bar;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        maybeShowPopup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        maybeShowPopup(e);
    }

    @Override
    public void mouseClicked (MouseEvent e){
        // Selects the whole text on a double click, replacing the normal word-only selection.
        if(e.getClickCount()==2) url_bar.selectAll();
    }
    
    private void maybeShowPopup(MouseEvent e) {

        JPopupMenu popup3 = new JPopupMenu();
        JMenuItem Item3 = new JMenuItem( "Paste", new ImageIcon(this.getClass().getResource("/images/paste.png")) );
        Item3.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                 TextTransfers tt = new TextTransfers();
                 url_bar.setText(tt.getClipboardContents());
            }
        });

        JMenuItem Item4 = new JMenuItem( "Copy", new ImageIcon(this.getClass().getResource("/images/copy.png")));
         Item4.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                TextTransfers tt = new TextTransfers();
                tt.setClipboardContents(url_bar.getText());
            }
        });

        // Added in this order, so Copy appears above Paste.
        popup3.add(Item4);
        popup3.add(Item3);
        
        if (e.isPopupTrigger()) {
            popup3.show(e.getComponent(), e.getX(), e.getY());
        }
    }
}
