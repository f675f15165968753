package TorlaLia;

import java.awt.Component;

import javax.swing.JSplitPane;

/**
 * A split pane whose divider stays between its minimum and maximum locations once the pane is
 * laid out.
 */
public class LimitedSplitPane extends JSplitPane {
	private static final long serialVersionUID = 1L;
	String id;

	public LimitedSplitPane(int orientation) {
		super(orientation);
	}

	public LimitedSplitPane(int orientation, Component left, Component right) {
		super(orientation, left, right);
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public void setDividerLocation(int location) {
		int size = getOrientation() == HORIZONTAL_SPLIT ? getWidth() : getHeight();
		if (size > 0 && getUI() != null)
			location = Math.max(getMinimumDividerLocation(), Math.min(location, getMaximumDividerLocation()));
		super.setDividerLocation(location);
	}
}
