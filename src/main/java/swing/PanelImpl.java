/*
 * Implements the Layout interface with a MigLayout-managed JPanel. The constructor chooses a
 * border. With a title, it uses a custom two-tone rounded outline with the title painted inside
 * it, compact for vertical panels and larger otherwise. Without a title, a scrollable panel gets a
 * lowered bevel with 2 px padding, and any other panel gets no border. Widgets are cast to
 * Component on add and remove, and only their first constraint string reaches MigLayout.
 */
package swing;

import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.Widget;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

class PanelImpl extends JPanel implements Layout {
	
    public PanelImpl(boolean vertical, boolean scrollable, String title, String constraints) {
    	// Layout constraints come from the caller, column constraints are empty, and rows are
    	// separated by a 1 px gap.
    	super(new MigLayout(constraints, "", "[]1[]"));
    	if (title != null) {
    		if (vertical) 
    			setBorder(BorderFactory.createTitledBorder(new Border() {
    				// The outline starts titleHeight px down so the title text sits above it. The
    				// top inset is 9 + 1 = 10.
    				int titleHeight = 9;
    				Font font;
    				@Override
    				public void paintBorder(Component c, Graphics g, int x, int y,
    						int width, int height) {
    					int cornerRadius = 3;
    				        g.setColor(Color.DARK_GRAY);
    				        // A dark-gray outer outline with arc 8, plus a gray outline inset by 1
    				        // px with arc 6.
    				        g.drawRoundRect(x, y+titleHeight, width, height-titleHeight, cornerRadius*2+2, cornerRadius*2+2);
    				        g.setColor(Color.GRAY);
    				        g.drawRoundRect(x+1, y+titleHeight+1, width-2, height-titleHeight-2, cornerRadius*2, cornerRadius*2);
    				        g.setColor(Color.BLACK);
    				        // The font is created on first paint and then cached in the border
    				        // instance.
    				        if (font == null)
    				        	font = new Font("sanserif", Font.BOLD, 6);
    				        g.setFont(font);
    				        // Draws the title at x=4 with its baseline at 9 - 3 = 6 px.
    				        g.drawString(title, 4, titleHeight-3);
    				}
    				@Override
    				public Insets getBorderInsets(Component c) {
    					return new Insets(titleHeight + 1, 1, 1, 1);
    				}
    				@Override
    				public boolean isBorderOpaque() {
    					return false;
    				}
    			})); 
        	else
    			setBorder(BorderFactory.createTitledBorder(new Border() {
    				// The larger variant has a 17 px top inset, 3 px sides, and arcs of 12 and 10.
    				int titleHeight = 14;
    				Font font;
    				@Override
    				public void paintBorder(Component c, Graphics g, int x, int y,
    						int width, int height) {
    					int cornerRadius = 5;
    				        g.setColor(Color.DARK_GRAY);
    				        g.drawRoundRect(x, y+titleHeight, width, height-titleHeight, cornerRadius*2+2, cornerRadius*2+2);
    				        g.setColor(Color.GRAY);
    				        g.drawRoundRect(x+1, y+titleHeight+1, width-2, height-titleHeight-2, cornerRadius*2, cornerRadius*2);
    				        g.setColor(Color.BLACK);
    				        if (font == null)
    				        	font = new Font("sanserif", Font.BOLD, 12);
    				        g.setFont(font);
    				        g.drawString(title, 4, titleHeight-3);
    				}
    				@Override
    				public Insets getBorderInsets(Component c) {
    					return new Insets(titleHeight + 3, 3, 3, 3);
    				}
    				@Override
    				public boolean isBorderOpaque() {
    					return false;
    				}
    			})); 
        	}
    	else if (scrollable)
    		setBorder(BorderFactory.createCompoundBorder(
    				BorderFactory.createLoweredBevelBorder(),
    				BorderFactory.createEmptyBorder(2,2,2,2)));
    }
    
    // Layout
	
	@Override
	public void add(Widget widget, String... constraints) {
		// A widget that already has a parent is still added, because Swing's add moves a component
		// from its old container.
		if (((JComponent)widget).getParent() != null) 
			System.out.println("WHAT HO!");
		// Any constraints after the first are ignored.
		if (constraints != null && constraints.length > 0)
			super.add((Component)widget, constraints[0]);
		else
			super.add((Component)widget);
	}
	@Override
	public void remove(Widget widget) { super.remove((Component)widget); }
	/**
	 * validate recomputes this panel's layout after adds or removes.
	 */
	@Override
	public void relayout() { validate(); }
}
