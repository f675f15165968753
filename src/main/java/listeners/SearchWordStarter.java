/*
 * Action listener tied to one JWebBrowser, given in the constructor, that drives the real mouse
 * and keyboard through java.awt.Robot to bring up the browser's search.
 */
package listeners;

import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

public class SearchWordStarter implements ActionListener{
			JWebBrowser brow;
			public SearchWordStarter(JWebBrowser browser){
				brow=browser;
			}
			public void actionPerformed(ActionEvent event){
				try{
					// click inside the browser to focus it, then press Ctrl+F to open its find bar
					Robot robot=new Robot();
					// The click lands 50 pixels below the browser's top edge and 25 pixels left of
					// its right edge: a browser at 100, 200 that is 800 wide is clicked at 875,
					// 250.
					int y=(int) brow.getLocationOnScreen().getY()+50;
					int x=(int) brow.getLocationOnScreen().getX()-25+(int)brow.getWidth();
					robot.mouseMove(x,y);
					robot.mousePress(InputEvent.BUTTON1_MASK);
					robot.mouseRelease(InputEvent.BUTTON1_MASK);
					// Both keys are held down together before either is released, so the browser
					// sees F pressed while Ctrl is down.
					robot.keyPress(KeyEvent.VK_CONTROL);
					robot.keyPress(KeyEvent.VK_F);
					robot.keyRelease(KeyEvent.VK_CONTROL);
					robot.keyRelease(KeyEvent.VK_F);
				}catch(AWTException e){}
			}
	}
