package com.ucware.icontools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import net.sf.image4j.codec.ico.ICODecoder;

/**
 * Stand-in for com.ucware.icontools.IconTools: reads the icons of a .ico file by handing on to
 * image4j's ICODecoder.
 */
public class IconTools {

	public static Icon[] readIcons(File file) throws IOException {
		List<BufferedImage> images = ICODecoder.read(file);
		Icon[] icons = new Icon[images.size()];
		for (int i = 0; i < icons.length; i++)
			icons[i] = new ImageIcon(images.get(i));
		return icons;
	}
}
