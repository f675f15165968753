/*
 * Returns the ResizablePanel shown in the selected tab of UI.tabbedPane. It first tries the third
 * child of a JSplitPane, then the tab component itself, and gives null when neither cast works.
 */
package Objects;

import TorlaLia.ResizablePanel;

import core.UI;

import javax.swing.JSplitPane;

public class BrowserUtilities {
	
	public static ResizablePanel getBrowserPanel(){
		
		ResizablePanel p = null;
		
		try {
			 
			try {
				
				JSplitPane js = (JSplitPane)UI.tabbedPane.getComponentAt(UI.tabbedPane.getSelectedIndex());
	         
				p = (ResizablePanel)js.getComponent(2);
			
			}
			
			catch(Exception ex){
				p = (ResizablePanel)UI.tabbedPane.getComponentAt(UI.tabbedPane.getSelectedIndex());
			}
			
			
			
		} catch (Exception e) {
			 
		}
		
		return p;
		
	}	

}
