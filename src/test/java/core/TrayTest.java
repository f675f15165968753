/*
 * Minimizes the program to the system tray and brings it back through the tray icon's menu. Setup
 * starts an external tray process, waits until Java reports the tray as supported, then starts the
 * program through Main.main. The process is killed after the class.
 */
package core;

import static org.junit.Assert.assertEquals;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sites.Gui;

/** Minimize to system tray, with a tray (Debian's trayer) on the test display. */
public class TrayTest {

	static Process trayer;

	@BeforeClass
	public static void start() throws Exception {
		trayer = new ProcessBuilder("trayer").start();
		Gui.waitFor(SystemTray::isSupported);
		Main.main(new String[0]);
		Gui.waitFor(() -> UI.frame.isShowing());
	}

	@AfterClass
	public static void stop() {
		trayer.destroy();
	}

	@Test
	public void minimizeHidesTheWindowAndTheTrayMenuOpensItAgain() throws Exception {
		for (AbstractButton b : Gui.all(UI.frame.getJMenuBar(), AbstractButton.class))
			if ("Minimize to system tray".equals(b.getToolTipText())) SwingUtilities.invokeAndWait(b::doClick);
		// The first tray icon, once one exists, is taken as the program's icon.
		TrayIcon icon = Gui.waitFor(() -> SystemTray.getSystemTray().getTrayIcons().length > 0 ? SystemTray.getSystemTray().getTrayIcons()[0] : null);
		Gui.waitFor(() -> !UI.frame.isVisible());
		PopupMenu menu = icon.getPopupMenu();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < menu.getItemCount(); i++)
			items.add(menu.getItem(i).getLabel());
		assertEquals(Arrays.asList("Open", "Open Serial Monitor", "Check download status", "Exit program"), items);
		MenuItem status = menu.getItem(2);
		// AWT menu items have no doClick, so their first listener is called directly. It is queued
		// without waiting because the status item shows a modal message, which is answered below.
		SwingUtilities.invokeLater(() -> status.getActionListeners()[0].actionPerformed(new ActionEvent(status, ActionEvent.ACTION_PERFORMED, "status")));
		assertEquals("Azureus not started", Gui.answer(javax.swing.JOptionPane.OK_OPTION));
		MenuItem open = menu.getItem(0);
		// This is waited for: Open shows no dialog, and the frame must become visible again.
		SwingUtilities.invokeAndWait(() -> open.getActionListeners()[0].actionPerformed(new ActionEvent(open, ActionEvent.ACTION_PERFORMED, "Open")));
		Gui.waitFor(() -> UI.frame.isVisible());
	}
}
