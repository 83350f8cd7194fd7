package allalio;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class AuxStuff
{
	// read a file to an integer array for the subsequent display or processing
	// each line holds three numbers in 9-character columns, values are scaled by 10
	
	public static int[] loadPath(String name)
	{
		// Any failure, such as a line shorter than 27 characters or a non-numeric column, prints
		// the trace and returns null.
		try {
			ArrayList<Float> tuplets=new ArrayList<Float>();
			BufferedReader br=new BufferedReader(new FileReader(name));
			String line;
			while((line=br.readLine())!=null) {
				int charpos=0;
				// The columns are fixed at characters 0-8, 9-17 and 18-26; anything after
				// character 26 is ignored.
				tuplets.add(Float.parseFloat(line.substring(charpos,charpos+9)));
				charpos+=9;
				tuplets.add(Float.parseFloat(line.substring(charpos,charpos+9)));
				charpos+=9;
				tuplets.add(Float.parseFloat(line.substring(charpos,charpos+9)));
				charpos+=9;
			}
			System.out.println("read in " +(tuplets.size()/3)+ " tuplets");
			int[] path=new int[tuplets.size()];
			int srcpos=0;
			int tgtpos=0;
			while(tgtpos<path.length) {
				// Each value is scaled by 10 and rounded, so 1.26 becomes 13 and -2.0 becomes -20.
				// The list length is always a multiple of 3, so the three reads never run past it.
				path[tgtpos++]=Math.round(tuplets.get(srcpos++)*10.0f);
				path[tgtpos++]=Math.round(tuplets.get(srcpos++)*10.0f);
				path[tgtpos++]=Math.round(tuplets.get(srcpos++)*10.0f);
			}
			return path;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	// save a heightmap to a file to be retrieved later
	public static void saveHeightmapToFile(int[] data, String name)
	{
		RandomAccessFile file=null;
		try {
			// open the file
			file=new RandomAccessFile(name, "rw");
			// get a channel
			FileChannel channel=file.getChannel();
			// get bytebuffer from channel
			ByteBuffer bb=channel.map(FileChannel.MapMode.READ_WRITE, 0, 4*data.length);
			// put all data to the bytebuffer
			for(int i:data) {
				bb.putInt(i);
				}
			// close
			channel.close();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if(file!=null) {
				try {
					file.close();
				} 
				catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	// show heightmap in an OpenGL window as 3D-object
	public static OpenGLWindow showHeightmapAs3D(int[] data, int w,int h)
	{
		if(data!=null) {
			// The int heights are converted to floats for the window.
			float[] copy=new float[data.length];
			for(int i=0;i<data.length;i++) {
				copy[i]=data[i];
				}
			return new OpenGLWindow(copy, w, h);
		}
		else {
			// With no data, this builds a 24x16 test grid whose row 1 and column 1 are 1 and every
			// other cell is 0.
			int w2=24,h2=16;
			float [] someData=new float[w2*h2];
			for(int y=0;y<h2;y++) {
				for(int x=0;x<w2;x++) {
					float value=(x==1||y==1) ? 1:0;
					someData[x+y*w2]=value;
				}
			}
			return new OpenGLWindow(someData, w2, h2);
		}
	}
	
	// show heightmap in an grayscale image
	public static void showHeightmapAsImage(int[] data, final int w,final int h)
	{
		int min=Integer.MAX_VALUE;
		int max=Integer.MIN_VALUE;
		for(int i=0;i<data.length;i++) {
			min=Math.min(min, data[i]);
			max=Math.max(max, data[i]);
		}
		byte[] stock=new byte[data.length];
		for(int i=0;i<data.length;i++) {
			// This maps min..max onto 0..255: with min 10 and max 30, a value of 20 gives
			// 255*10/20=127. A flat map becomes all 0, which avoids division by zero. Values above
			// 127 become negative bytes, but the raster reads them as unsigned.
			stock[i]=(byte)(max==min?0:255*(data[i]-min)/(max-min));
		}
		final BufferedImage image=getGrayscale(w, h, stock);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				javax.swing.JFrame frame=new javax.swing.JFrame("Demo") {
					@Override
					public void paint(Graphics g) {
						super.paint(g);
						g.drawImage(image, 0,0,null);
					}
				};
				frame.setSize(1600,1200);
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
		});
	}
	
	public static BufferedImage getGrayscale(int w, int h, byte[] data)
	{
		java.awt.color.ColorSpace colorSpace=java.awt.color.ColorSpace.getInstance(java.awt.color.ColorSpace.CS_GRAY);
		int[] bits=new int[] {8};
		java.awt.image.ColorModel cm=new java.awt.image.ComponentColorModel(colorSpace, bits, false, true, java.awt.Transparency.OPAQUE, java.awt.image.DataBuffer.TYPE_BYTE);
		// The raster uses data directly as its backing store, so it must hold at least w*h bytes.
		java.awt.image.WritableRaster raster=java.awt.image.Raster.createWritableRaster(cm.createCompatibleSampleModel(w, h), new java.awt.image.DataBufferByte(data, w*h), null);
		//..TODO: optionally invert values 
		return new BufferedImage(cm, raster, false, null);
	}

}
