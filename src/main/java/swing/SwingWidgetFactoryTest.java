/*
 * Starts the kit's demo UI on Swing with normal screen mode and no first-paint callback.
 */
package swing;

import com.obladex.uwk.UWKit;
import com.obladex.uwk.UniversalWidgetKitTest;

public class SwingWidgetFactoryTest {

	public static void main(String[] args) {
		SwingWidgetFactory p_Factory = new SwingWidgetFactory(0, null);

		UWKit.m_Factory = p_Factory;

		UniversalWidgetKitTest.realizeUI(p_Factory);
	}
}
