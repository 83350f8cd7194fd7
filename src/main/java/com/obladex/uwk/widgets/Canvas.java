package com.obladex.uwk.widgets;

public interface Canvas extends Widget {

	public interface Graphics {
		
		/**
		 * Colour is given as red, green and blue components, each 0..255.
		 */
		void setColor(int r, int g, int b);
		
		/**
		 * Draws lines from the vertex array v, using the three extra int arguments.
		 */
		void drawLines(int[] v, int v0, int v1, int v2);
		
		void fillRect(int x, int y, int w, int h);

		void drawImage(Image img, int i, int j, int w, int h);
	}

	public interface OnPaintCallback {

		public void onPaint(Graphics gc, int x, int y);
	}

	void repaint();
}
