/*
 * Manages the proxy settings stored in UI.node under UseProxy, ProxyIP and ProxyPort.
 * actionPerformed shows a small always-on-top dialog whose IP and port fields are enabled only
 * while Use Proxy is ticked. OK stores all three values, calls applyProxy and disposes the dialog.
 * applyProxy copies the settings into the JVM's http and https proxy system properties and then
 * into TVSeriesTab's shared WebClient.
 */
package listeners;

import core.UI;
import series.TVSeriesTab;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.gargoylesoftware.htmlunit.ProxyConfig;
import com.gargoylesoftware.htmlunit.WebClient;

public class ProxyOptions implements ActionListener{
		/**
		 * Applies the saved proxy (UseProxy, ProxyIP, ProxyPort) to the program's URL connections, http
		 * and https, and to the shared WebClient; with Use Proxy off they connect directly.
		 */
		public static void applyProxy(){
			boolean use=UI.node.getBoolean("UseProxy",false);
			for(String scheme:new String[]{"http","https"}){
				if(use){
					// Values are copied as stored text, so an empty IP or port becomes an empty
					// property.
					System.setProperty(scheme+".proxyHost", UI.node.get("ProxyIP",""));
					System.setProperty(scheme+".proxyPort", UI.node.get("ProxyPort",""));
				}else{
					System.clearProperty(scheme+".proxyHost");
					System.clearProperty(scheme+".proxyPort");
				}
			}
			applyProxy(TVSeriesTab.webClient);
		}

		/** Applies the saved proxy to an HtmlUnit WebClient. */
		public static void applyProxy(WebClient client){
			// getInt falls back to 80 when ProxyPort is unset or not a number, so "abc" gives port
			// 80; the no-argument ProxyConfig is the direct-connection setting.
			if(UI.node.getBoolean("UseProxy",false))
				client.setProxyConfig(new ProxyConfig(UI.node.get("ProxyIP",""), UI.node.getInt("ProxyPort",80)));
			else
				client.setProxyConfig(new ProxyConfig());
		}

		public void actionPerformed(ActionEvent event){
			try{
				Toolkit kit=Toolkit.getDefaultToolkit();
				Dimension screenSize=kit.getScreenSize(); 
				int screenHeight=screenSize.height; 
				int screenWidth=screenSize.width; 
				JDialog jd=new JDialog();
				jd.setAlwaysOnTop(true);
				jd.setResizable(false);
				jd.setTitle("Proxy server ");
				jd.setSize(300,150);
				// Centres the 300 by 150 dialog on the screen.
				jd.setLocation((screenWidth-300)/2,(screenHeight-150)/2);
				jd.setIconImage(kit.getImage(getClass().getResource("/TV/tv2.png")));
				Box vbox=Box.createVerticalBox();
				JPanel hbox=new JPanel();
				hbox.add(new JLabel("IP: "));
				final JTextField ip=new JTextField();
				ip.setText(UI.node.get("ProxyIP",""));
				ip.setPreferredSize(new Dimension(100,20));
				hbox.add(ip);
				hbox.add(new JLabel("   PORT: "));
				final JTextField port=new JTextField();
				port.setText(UI.node.get("ProxyPort",""));
				port.setPreferredSize(new Dimension(50,20));
				hbox.add(port);
				JPanel hbox1=new JPanel();
				final JCheckBox check=new JCheckBox();
				check.setSelected(UI.node.getBoolean("UseProxy",false));
				check.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent event){
						if(!check.isSelected()){
							ip.setEnabled(false);
							port.setEnabled(false);
						}
						else{
							ip.setEnabled(true);
							port.setEnabled(true);
						}
					}
				});
				// Sets the fields' initial state from the stored checkbox value, because the
				// listener above only runs on later clicks.
				if(!check.isSelected()){
					ip.setEnabled(false);
					port.setEnabled(false);
				}
				JPanel okPanel=new JPanel();
				JButton okButton=new JButton("OK");
				okButton.setPreferredSize(new Dimension(80,20));
				okButton.addActionListener(new ActionListener(){ 
					public void actionPerformed(ActionEvent e){
						try{
							UI.node.put("ProxyIP", ip.getText());
							UI.node.put("ProxyPort", port.getText());
							// The values are stored first because applyProxy reads them back from
							// UI.node.
							UI.node.putBoolean("UseProxy", check.isSelected());
							applyProxy();
						}catch(Exception ex){
							JOptionPane.showMessageDialog(null,ex.getMessage(), "error1", JOptionPane.ERROR_MESSAGE);
						}
						// The dialog is disposed even when storing or applying fails, after the
						// error dialog is shown.
						jd.dispose();
					}
				});
				okPanel.add(okButton);
				hbox1.add(new JLabel("Use Proxy"));
				hbox1.add(check);
				vbox.add(Box.createVerticalStrut(10));
				vbox.add(hbox);
				vbox.add(hbox1);
				vbox.add(okPanel);
				jd.add(vbox);
				jd.setVisible(true);
			}catch(Exception e){
				JOptionPane.showMessageDialog(null,e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
