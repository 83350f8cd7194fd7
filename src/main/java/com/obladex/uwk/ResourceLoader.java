package com.obladex.uwk;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/** 
 * Interface for ResourceLoader to allow the whole app to use the same loading policy.
 */ 
public interface ResourceLoader
{
	/**
	 * Loading goes through one shared policy, with setResourceClass choosing the class resources
	 * are resolved against.
	 */
	public ImageIcon loadIcon(String filename);
	public BufferedImage loadImage(String filename);
	public void setResourceClass(Class clazz);
}
