/*
 * Builds a small demo UI of a root layout holding two layouts with two buttons each, then sets it
 * as the factory's root and realizes it.
 */
package com.obladex.uwk;

import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.WidgetFactory;

public class UniversalWidgetKitTest
{
	// just a simple test of UniversalWidgetKit
	public static void realizeUI(WidgetFactory factory)
	{
		// Stored in UWKit before the layouts and buttons below are created through it.
		UWKit.m_Factory = factory;

		System.out.println("Here we are!");
		Layout root, left, right;
		root = UWKit.newLayout(false, null, "flowy");
		left = UWKit.newLayout(false, null, "flowx");
		right = UWKit.newLayout(false, null, "flowx");
		root.add(left, "");
		root.add(right, "");
		left.add(UWKit.newButton("A"));
		left.add(UWKit.newButton("B"));
		right.add(UWKit.newButton("C"));
		right.add(UWKit.newButton("D"));
		factory.setRootWidget(root);
		factory.realize();
	}

}
