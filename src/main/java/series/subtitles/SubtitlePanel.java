/*
 * Shows a subtitle list from one of three providers in the right side of a split pane, working on
 * its own thread. run first puts a "Loading..." panel with an indeterminate progress bar there,
 * then asks the loader matching subs to build the list, handing it the provider combo box, and
 * finally installs subtitlePanel. Picking another provider in the box starts a fresh SubtitlePanel
 * thread with the same settings, which repeats this cycle. If loading throws, an error panel with
 * the box above it takes the right side instead.
 */
package series.subtitles;

import java.awt.BorderLayout;

public class SubtitlePanel extends Thread {

	/**
	 * subs holds the provider name; it must equal one of the box items exactly, since run compares
	 * it with case-sensitive equals.
	 */
	String subs,serial_name;
	javax.swing.JPanel subtitlePanel=new javax.swing.JPanel(new java.awt.BorderLayout());
	series.objects.SerialBrowser brow;
	String id_serial;
	javax.swing.JSplitPane bottomPane;
	String subfolder="";
	String quality="";
    
	/**
	 * Each instance owns its own box, filled with the three provider names in the constructor.
	 */
	final javax.swing.JComboBox<Object> box=new javax.swing.JComboBox<>();
    
	public SubtitlePanel(String s,String sn,javax.swing.JSplitPane bp,series.objects.SerialBrowser br,String id,String subf,String quali)
	{
		subs=s;
		serial_name=sn;
		brow=br;
		id_serial=id;
		bottomPane=bp;
		subfolder=subf;
		box.setPreferredSize(new java.awt.Dimension(120, 20));
        box.addItem("Itasa");
        box.addItem("Subsfactory");
        box.addItem("Addic7ed");
        quality=quali;
	}
	
	public void run()
	{
		try
		{
			javax.swing.JProgressBar jProgressBar1=new javax.swing.JProgressBar();
		    jProgressBar1.setIndeterminate(true);
		    jProgressBar1.setPreferredSize(new java.awt.Dimension(300, 30));
		    
		    
		    
			javax.swing.JPanel listPane=new javax.swing.JPanel(new java.awt.BorderLayout());
		    
		    
		    javax.swing.JPanel p3=new javax.swing.JPanel();
		    p3.add(new javax.swing.JLabel("<html><h2>Loading...<h2></html>"));
		    
		    listPane.add(p3,java.awt.BorderLayout.NORTH);
		    
		    javax.swing.JPanel p2=new javax.swing.JPanel();
		    p2.add(jProgressBar1);
		    
		    listPane.add(p2,java.awt.BorderLayout.CENTER);
			listPane.setMinimumSize(new java.awt.Dimension(0,0));
		    bottomPane.setResizeWeight(0.5);
		    bottomPane.setDividerLocation(.5);
		    bottomPane.setRightComponent(listPane);
		    bottomPane.setResizeWeight(0.5);
		    bottomPane.setDividerLocation(.5);
		    
		    
		    subtitlePanel.setMinimumSize(new java.awt.Dimension(0,0));
		    // If subs matches no provider, no branch runs and an empty subtitlePanel replaces the
		    // loading panel.
		    if(subs.equals("Itasa"))
			{
		    	
				subtitlePanel.removeAll();
				
				
				// The selection is set before any listener is registered, so it does not trigger a
				// reload.
				box.setSelectedItem("Itasa");
				
				
				ItasaPanel itpanel=new ItasaPanel(subfolder, quality);
				itpanel.getItasaPanel(brow,id_serial,serial_name, box,subtitlePanel);
								
				subtitlePanel.validate();
				
				
			}
		    else if(subs.equals("Subsfactory"))
			{
				subtitlePanel.removeAll();
				
				
				box.setSelectedItem("Subsfactory");
				
				SubsfactoryDownloader subd=new SubsfactoryDownloader();
				
				
				subtitlePanel.add(subd.loadSubtitles(5, id_serial, null,brow,serial_name, subfolder, box));
				
				
				subtitlePanel.validate();
					
			}
		    else if(subs.equals("Addic7ed"))
			{
				subtitlePanel.removeAll();
				
				
				box.setSelectedItem("Addic7ed");
				

				Addic7edDownloader addicted;

				addicted=new Addic7edDownloader();

				
				
				
				subtitlePanel.add(addicted.loadSubtitles(serial_name,subfolder,box));
				
			
				subtitlePanel.validate();
					
			}
			
			// The listener is added only after the provider panel is built, so it reacts only to
			// later user choices; each choice starts a new panel thread rather than reusing this
			// one.
			box.addActionListener(new java.awt.event.ActionListener() {
	            @Override
	            public void actionPerformed(java.awt.event.ActionEvent ae) {
	                try
	                {
	                   
	                   String selected=box.getSelectedItem().toString();
	                   
	                   subs=selected;
	                   
	                   // The new thread gets this instance's settings plus the newly chosen
	                   // provider; this instance's subs is overwritten too.
	                   Thread t=new Thread(new SubtitlePanel(subs, serial_name,bottomPane,brow,id_serial,subfolder, quality));
	                   t.start();
	                }
	                catch(Exception e)
	                {
	                	
	                	e.printStackTrace();
	                    javax.swing.JOptionPane.showMessageDialog(null,e.getMessage(), "error",javax.swing.JOptionPane.ERROR_MESSAGE);
	                }
	            }
	         });
			

			bottomPane.setResizeWeight(0.5);
			bottomPane.setDividerLocation(.5);
			bottomPane.setRightComponent(subtitlePanel);
			bottomPane.setResizeWeight(0.5);
			bottomPane.setDividerLocation(.5);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			subtitlePanel.removeAll();
			javax.swing.JPanel errorPanel=new javax.swing.JPanel();
			errorPanel.add(new javax.swing.JLabel("<html><h2>Service unavailable</h2></br>"+e.getMessage()+"</html>"));
			bottomPane.setResizeWeight(0.5);
			bottomPane.setDividerLocation(.5);
			
			javax.swing.JPanel boxPan=new javax.swing.JPanel();
			
			box.addActionListener(new java.awt.event.ActionListener() {
	            @Override
	            public void actionPerformed(java.awt.event.ActionEvent ae) {
	                try
	                {
	                   
	                   String selected=box.getSelectedItem().toString();
	                   
	                   subs=selected;
	                   
	                   Thread t=new Thread(new SubtitlePanel(subs, serial_name,bottomPane,brow,id_serial,subfolder, quality));
	                   t.start();
	                }
	                catch(Exception e)
	                {
	                	
	                	e.printStackTrace();
	                    javax.swing.JOptionPane.showMessageDialog(null,e.getMessage(), "error",javax.swing.JOptionPane.ERROR_MESSAGE);
	                }
	            }
	         });
			
			boxPan.add(box);
			
			// This local panel shadows the field, so the error view is a new panel with the box on
			// top and the message in the center, while the field, emptied above, is not shown.
			javax.swing.JPanel subtitlePanel=new javax.swing.JPanel(new BorderLayout());
			
			subtitlePanel.add(boxPan,BorderLayout.NORTH);
			
			subtitlePanel.setMinimumSize(new java.awt.Dimension(0,0));
			subtitlePanel.add(errorPanel,BorderLayout.CENTER);
			
			bottomPane.setRightComponent(subtitlePanel);
			bottomPane.setResizeWeight(0.5);
		    bottomPane.setDividerLocation(.5);
	
		}

		
		
		
	}
}
