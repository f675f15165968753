/*
 * Shows one month as a seven-column grid of day toggle buttons under a title with previous and
 * next buttons, and keeps the last clicked day. The constructor builds the panel and calls fill.
 * Each month button moves shown by one month and calls fill again, which rebuilds the whole grid
 * from shown. A day is marked as pressed only when selected falls in the month on display.
 */
package utilities;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.ButtonGroup;
import javax.swing.SwingConstants;

/**
 * A month view with buttons for the previous and next month; a click on a day selects it.
 */
public class SimpleCalendar extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * The month on display, always held at its first day.
	 */
	private final Calendar shown = Calendar.getInstance();
	/**
	 * The chosen date; it starts as now and is changed only by a day button.
	 */
	private final Calendar selected = Calendar.getInstance();
	private final JLabel title = new JLabel("", SwingConstants.CENTER);
	private final JPanel days = new JPanel(new GridLayout(0, 7));

	public SimpleCalendar() {
		super(new BorderLayout());
		// Pinning day 1 means adding a month never clamps a day such as the 31st, and DAY_OF_WEEK
		// then gives the weekday the month starts on.
		shown.set(Calendar.DAY_OF_MONTH, 1);
		JButton prev = new JButton("<");
		JButton next = new JButton(">");
		prev.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				shown.add(Calendar.MONTH, -1);
				fill();
			}
		});
		next.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				shown.add(Calendar.MONTH, 1);
				fill();
			}
		});
		JPanel top = new JPanel(new BorderLayout());
		top.add(prev, BorderLayout.WEST);
		top.add(title, BorderLayout.CENTER);
		top.add(next, BorderLayout.EAST);
		add(top, BorderLayout.NORTH);
		add(days, BorderLayout.CENTER);
		fill();
	}

	private void fill() {
		days.removeAll();
		title.setText(new SimpleDateFormat("MMMM yyyy", Locale.US).format(shown.getTime()));
		String[] names = new DateFormatSymbols(Locale.US).getShortWeekdays();
		// Headers run Monday to Sunday: d goes from 2 to 8, and (d - 1) % 7 + 1 maps 8 back to 1,
		// which is Sunday's index in the weekday names.
		for (int d = Calendar.MONDAY; d <= Calendar.SATURDAY + 1; d++)
			days.add(new JLabel(names[(d - 1) % 7 + 1], SwingConstants.CENTER));
		// Empty cells before day 1 in a Monday-first week: Monday (2) gives 0, Wednesday (4) gives
		// 2 and Sunday (1) gives 6.
		int blank = (shown.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		for (int i = 0; i < blank; i++)
			days.add(new JLabel());
		// A fresh group on each fill lets only one day of this month stay pressed.
		ButtonGroup group = new ButtonGroup();
		for (int day = 1; day <= shown.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
			final int d = day;
			JToggleButton b = new JToggleButton(String.valueOf(day));
			b.setSelected(sameMonth() && selected.get(Calendar.DAY_OF_MONTH) == day);
			b.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					selected.setTime(shown.getTime());
					selected.set(Calendar.DAY_OF_MONTH, d);
				}
			});
			group.add(b);
			days.add(b);
		}
		// The children were replaced, so the layout must be redone and the panel painted again.
		revalidate();
		repaint();
	}

	private boolean sameMonth() {
		return shown.get(Calendar.YEAR) == selected.get(Calendar.YEAR)
				&& shown.get(Calendar.MONTH) == selected.get(Calendar.MONTH);
	}

	/** The selected day as dd/MM/yyyy (today until a day is clicked). */
	public String getDate() {
		return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(selected.getTime());
	}
}
