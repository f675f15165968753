/*
 * Shows a modal dialog for editing the mail settings kept in UI.node: address, host, username,
 * password and display name. Each field starts from its stored value, empty when unset. The Save
 * button writes all five values back and hides the dialog; closing the dialog any other way stores
 * nothing. Because the dialog is modal, setVisible(true) blocks actionPerformed until the dialog
 * is hidden.
 */
package listeners;

import core.UI;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class MailConfig implements ActionListener{
	
	
	public void actionPerformed(ActionEvent event){
		try{
			// Declared final so the Save button's anonymous listener can hide it.
			final JDialog jd=new JDialog();
			final JTextField addressBox=new JTextField();
			addressBox.setPreferredSize(new Dimension(250,25));
			final JTextField smtpBox=new JTextField();
			smtpBox.setPreferredSize(new Dimension(150,25));
			final JTextField nameBox=new JTextField();
			nameBox.setPreferredSize(new Dimension(150,25));
			final JTextField usernameBox=new JTextField();
			usernameBox.setPreferredSize(new Dimension(250,25));
			final JPasswordField passwordBox=new JPasswordField();
			passwordBox.setPreferredSize(new Dimension(250,25));
			jd.setSize(400,400);
			// Centres the 400 by 400 dialog on a UI.WIDTH by UI.HEIGHT area: 1280 by 800 would put
			// its corner at 440, 200.
			jd.setLocation((UI.WIDTH-400)/2,(UI.HEIGHT-400)/2);
			jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/images/email.png")));
			jd.setResizable(false);
			jd.setTitle("Email Settings");
			jd.setModal(true);
			JPanel address=new JPanel();
			address.add(new JLabel("Mail address: "));
			addressBox.setText(UI.node.get("mail.address",""));
			address.add(addressBox);
			JPanel host=new JPanel();
			host.add(new JLabel("Mail host: "));
			smtpBox.setText(UI.node.get("mail.host",""));
			host.add(smtpBox);
			JPanel username=new JPanel();
			username.add(new JLabel("Mail Username: "));
			usernameBox.setText(UI.node.get("mail.username",""));
			username.add(usernameBox);
			JPanel password=new JPanel();
			password.add(new JLabel("Mail Password: "));
			passwordBox.setText(UI.node.get("mail.password",""));
			password.add(passwordBox);
			JPanel name=new JPanel();
			name.add(new JLabel("Name: "));
			nameBox.setText(UI.node.get("mail.name",""));
			name.add(nameBox);
			JPanel okPanel=new JPanel();
			JButton ok=new JButton("Save");
			ok.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event){
					// All five keys are written together, so a field cleared in the dialog is
					// stored as an empty string.
					UI.node.put("mail.address", addressBox.getText());
					UI.node.put("mail.host", smtpBox.getText());
					UI.node.put("mail.name", nameBox.getText());
					UI.node.put("mail.username", usernameBox.getText());
					// getPassword returns a char array; String.valueOf turns it into the string
					// that is stored.
					UI.node.put("mail.password", String.valueOf(passwordBox.getPassword()));
					jd.setVisible(false);
				}
			});
			okPanel.add(ok);
			// Rows stack top to bottom in the order added, after a 10 pixel gap.
			Box vbox=Box.createVerticalBox();
			vbox.add(Box.createVerticalStrut(10));
			vbox.add(address);
			vbox.add(host);
			vbox.add(username);
			vbox.add(password);
			vbox.add(name);
			vbox.add(okPanel);
			jd.add(vbox);
			jd.setVisible(true);
		}catch(Exception e){
			JOptionPane.showMessageDialog(null, "Error while clearing preferences", "error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
