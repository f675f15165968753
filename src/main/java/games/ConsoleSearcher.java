package games;

import javax.swing.JOptionPane;

/**
 * Asks for a console name, then searches Giant Bomb's platforms and adds the chosen one as a
 * console folder of the games tree.
 */
public class ConsoleSearcher {

	public void run() throws Exception {
		String console_name = JOptionPane.showInputDialog("Insert console name");
		if (console_name != null && !console_name.equals("")) {
			new GamesSearcher().choose(console_name, "console", null);
		}
	}
}
