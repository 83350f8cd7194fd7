/*
 * Simulates milling a block with an OpenCL height-map kernel. run loads a tool path of XYZ points
 * from a text file and builds an integer kernel with the stock width and tool size compiled in. It
 * then uploads a flat-bottomed tool footprint and a stock filled to one height, and enqueues one
 * tool-sized 2D launch per path point. Each launch lowers every stock cell under the tool to the
 * tool surface plus the point's Z. After the queue finishes, the stock is read back, timings are
 * printed, and the result is shown in an OpenGL window and as a grayscale image in a Swing frame.
 */
package allalio;

import com.jogamp.common.os.Platform;
import com.jogamp.opencl.CLBuffer;
import com.jogamp.opencl.CLCommandQueue;
import com.jogamp.opencl.CLContext;
import com.jogamp.opencl.CLDevice;
import com.jogamp.opencl.CLKernel;
import com.jogamp.opencl.CLMemory;
import com.jogamp.opencl.CLProgram;

import java.awt.Graphics;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class VirtualStockOriginal
	{
	/**
	 * Millimetres per height-map cell, used only in the printed figures; for example, 30 cells ×
	 * 0.1 gives a 3.0 mm tool diameter.
	 */
	static final double resolution = 0.1;
	static final int tool_size = 30;
	static final int stock_size_x = 2000;
	static final int stock_size_y = 1200;
	static final boolean usefloat = false;
	/**
	 * Fixed-point factor for heights stored as ints, so a height of 50 is held as 500000.
	 */
	static final int iscale = 10000;

	public static void main(String[] args) throws IOException
		{
		VirtualStockOriginal app = new VirtualStockOriginal();
		app.run();
		}

	/**
	 * One work item runs per tool cell (x, y). si indexes the stock with a row width of stock_size
	 * and ti indexes the tool. The stock is only ever lowered, never raised, so overlapping cuts
	 * keep the deepest height at each cell.
	 */
	private static final String kernelFunction_int = "kernel void millcut_int(\t\t\t\t\t\t\t\t\t\t\t\t\t\tglobal const int* tool, \t\t\t\t\t\t\t\t\t\t\t \tglobal int* stock, \t\t\t\t\t\t\t\t\t\t\t\t \tint tool_pos_x, \t\t\t\t\t\t\t\t\t\t\t\t\t \tint tool_pos_y, \t\t\t\t\t\t\t\t\t\t\t\t\t \tint tool_pos_z \t\t\t\t\t\t\t\t\t\t\t\t\t\t \t) {\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t \tint x=get_global_id(0);\t\t\t\t\t\t\t\t\t\t\t\t \tint y=get_global_id(1);\t\t\t\t\t\t\t\t\t\t\t\t \tint si = (x + tool_pos_x) + (y + tool_pos_y) * stock_size;\t\t\t\tint ti = x + y * tool_size;\t\t\t\t\t\t\t\t\t\t\t\tint h=tool[ti]+tool_pos_z;\t\t\t\t\t\t\t\t\t\t\t\tif (stock[si] > h)\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tstock[si] = h;\t\t\t\t\t\t\t\t\t\t\t\t\t}";

	private static final String kernelFunction_float = "kernel void millcut_float(\t\t\t\t\t\t\t\t\t\t\t\t\t\tglobal const float* tool, \t\t\t\t\t\t\t\t\t\t\t \tglobal float* stock, \t\t\t\t\t\t\t\t\t\t\t\t \tint tool_pos_x, \t\t\t\t\t\t\t\t\t\t\t\t\t \tint tool_pos_y, \t\t\t\t\t\t\t\t\t\t\t\t\t \tint tool_pos_z \t\t\t\t\t\t\t\t\t\t\t\t\t\t \t) {\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t \tint x=get_global_id(0);\t\t\t\t\t\t\t\t\t\t\t\t \tint y=get_global_id(1);\t\t\t\t\t\t\t\t\t\t\t\t \tint si = (x + tool_pos_x) + (y + tool_pos_y) * stock_size;\t\t\t\tint ti = x + y * tool_size;\t\t\t\t\t\t\t\t\t\t\t\tfloat h=tool[ti]+tool_pos_z;\t\t\t\t\t\t\t\t\t    \tif (stock[si] > h)\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tstock[si] = h;\t\t\t\t\t\t\t\t\t\t\t\t\t}";

	private static final String kernelFunctiony = "kernel void millcut(\t\t\t\t\t\t\t\t\t\t\t\t\t\tglobal const float* tool, \t\t\t\t\t\t\t\t\t\t\t \tglobal float* stock, \t\t\t\t\t\t\t\t\t\t\t\t \tint tool_pos_x, \t\t\t\t\t\t\t\t\t\t\t\t\t \tint tool_pos_y, \t\t\t\t\t\t\t\t\t\t\t\t\t \tint tool_pos_z \t\t\t\t\t\t\t\t\t\t\t\t\t\t \t) {\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t \tint x=get_global_id(0);\t\t\t\t\t\t\t\t\t\t\t\t \tint y=get_global_id(1);\t\t\t\t\t\t\t\t\t\t\t\t \tint si = (x + tool_pos_x) + (y + tool_pos_y) * stock_size;\t\t\t\tstock[si] = 0.0f;\t\t\t\t\t\t\t\t\t\t\t\t\t}";


	void run()
		{
		try
			{
			float[][] points = loadPath("/Users/example/cnc-project/cutpath.txt");

			boolean available = Platform.AWT_AVAILABLE;
			CLContext context = CLContext.create();
			System.out.println("created " + context);


			try
				{
				for(CLDevice device : context.getDevices())
					{
					System.out.println("available device " + device);
					}

				CLDevice device = context.getDevices()[0];
				System.out.println("using " + device);

				// create command queue on device.
				CLCommandQueue queue = device.createCommandQueue();

				// create and build program
				CLProgram program = context.createProgram(kernelFunction_int);

				// The -D options define the stock_size and tool_size macros that the kernel source
				// uses for its index arithmetic.
				program.build(
						String.format("-Dstock_size=%d", stock_size_x),
						String.format("-Dtool_size=%d", tool_size)
				);

				CLKernel kernel;
				CLBuffer<IntBuffer> toolBuffer = context.createIntBuffer(tool_size * tool_size, CLMemory.Mem.READ_ONLY);
				CLBuffer<IntBuffer> stockBuffer = context.createIntBuffer(stock_size_x * stock_size_y, CLMemory.Mem.READ_WRITE);

				// Every stock cell starts at 50 × 10000 = 500000. fillBuffer rewinds afterwards so
				// the following write sends the whole buffer.
				fillBuffer(stockBuffer.getBuffer(), 50 * iscale);

				System.out.println("used device memory: " + (toolBuffer.getCLSize() + stockBuffer.getCLSize()) / 1000000L + "MB");

				// fill toolbuffer
				float[] f = createToolHeightMap(tool_size, false);
				// Cells outside the tool radius become 65535 × 10000 = 655350000, which still fits
				// in an int and lies far above the stock, so they never cut.
				int[] g = asInt(f, iscale);
				toolBuffer.getBuffer().rewind();
				toolBuffer.getBuffer().put(g);
				toolBuffer.getBuffer().rewind();

				kernel = program.createCLKernel("millcut_int");
				// putArg binds arguments 0 and 1 in order; the three position arguments are set by
				// index for each point.
				kernel.putArg(toolBuffer);
				kernel.putArg(stockBuffer);

				queue.putWriteBuffer(toolBuffer, false);
				queue.putWriteBuffer(stockBuffer, false);


				long s1 = 0, s2 = 0;
				s1 = System.nanoTime();
				int limit = points[0].length;
				for(int i = 0; i < limit; i++)
					{
					// Path units are scaled by 10 and offset, and Y is flipped: a point (12.5,
					// 20.0, -2.0) maps to x = 155, y = 430, z = 30, and then z = 300000 in fixed
					// point.
					int x = (int) (points[0][i] * 10 + 30);
					int y = (int) ((60 - points[1][i]) * 10 + 30);
					int z = (int) (points[2][i] * 10 + 50);
					z *= 10000;
					// run kernel over a tool_size x tool_size range
					kernel.setArg(2, x);
					kernel.setArg(3, y);
					kernel.setArg(4, z);
					// OpenCL captures argument values when a kernel is enqueued, so each launch
					// keeps its own point even though the next iteration overwrites the arguments.
					queue.put2DRangeKernel(kernel, 0, 0, tool_size, tool_size, 0, 0);
					}

				s2 = System.nanoTime() - s1;
				System.out.println("submitting computation took: " + s2 / 1000000 + " ms");

				// s2 above measures only enqueueing; waiting here makes s3 include the GPU work.
				queue.finish();

				long s3 = System.nanoTime() - s1;
				// read the results back
				queue.putReadBuffer(stockBuffer, true).finish();
				System.out.println("total computation took: " + s3 / 1000000 + "ms");
				// Spreads the total time over every cell update: for example, 30 × 30 cells per
				// point times the number of points.
				System.out.printf("time per height op %1.1f ns\n", 1.0D * s3 / (tool_size * tool_size * limit));
				System.out.println("tool pos / sec " + (limit * 1000000000L / s3));
				System.out.printf("tool speed %1.1f mm/s", limit * 1000000000L / s3 * resolution);
				System.out.printf("tool diameter %1.1f mm\n", tool_size * resolution);
				System.out.printf("stock size %1.1f x %1.1f mm2\n", stock_size_x * resolution, stock_size_y * resolution);

				// 2400000 is the number of cells in the 2000 × 1200 stock, one byte per pixel.
				byte[] dd = new byte[2400000];
				float[] fb = new float[dd.length];

				for(int i = 0; i < dd.length; i++)
					{
					// The integer division drops the fixed-point fraction before doubling, so an
					// uncut cell at 500000 becomes 100.
					dd[i] = (byte) ((stockBuffer.getBuffer().get(i) / iscale) * 2);
					fb[i] = (stockBuffer.getBuffer().get(i) / iscale) * 2;
					}

				OpenGLWindow ogl = new OpenGLWindow(fb, stock_size_x, stock_size_y);

				ogl.run();

				// present results.
				BufferedImage bi = getGrayscale(stock_size_x, stock_size_y, dd);

				final BufferedImage finalBi = bi;
				// The frame is created and shown on the Swing event thread; finalBi is captured
				// because the anonymous class needs a final reference.
				SwingUtilities.invokeLater(new Runnable()
				{
				@Override
				public void run()
					{
					JFrame frame = new JFrame(getClass().getSimpleName())
						{
						@Override
						public void paint(Graphics g)
							{
							super.paint(g);
							g.drawImage(finalBi, 0, 0, null);
							}
						};
					// The window width is four fifths of the stock width, so the right part of the
					// image lies outside the window.
					frame.setSize(stock_size_x * 4 / 5, stock_size_y);
					frame.setLocationRelativeTo(null);
					frame.setVisible(true);
					}
				});


				}
			finally
				{
				// cleanup all resources associated with this context.
				context.release();
				}
			}
		catch(Exception e)
			{
			e.printStackTrace();
			}

		}

	/**
	 * Builds an 8-bit, opaque, single-channel gray image whose raster wraps dd directly, one byte
	 * per pixel in row-major order; dd must hold at least sizew × sizeh bytes.
	 */
	public static BufferedImage getGrayscale(int sizew, int sizeh, byte[] dd)
		{
		ColorSpace
				colorspace =
				ColorSpace.getInstance(ColorSpace.CS_GRAY);
		int[] nbits = {8};
		ColorModel cm =
				new ComponentColorModel(colorspace,
						nbits,
						false,
						true,
						Transparency.OPAQUE,
						DataBuffer.TYPE_BYTE
				);
		SampleModel sm = cm.createCompatibleSampleModel(sizew, sizeh);
		DataBufferByte db = new DataBufferByte(dd, sizew * sizeh);
		WritableRaster raster =
				Raster.createWritableRaster(sm, db, null);
		BufferedImage result =
				new BufferedImage(cm, raster, false, null);
		return result;
		}

	/**
	 * Writes key from the current position to the limit, then rewinds so the buffer is ready to be
	 * read or transferred from the start.
	 */
	private static void fillBuffer(FloatBuffer buffer, float key)
		{
		while(buffer.remaining() != 0)
			{
			buffer.put(key);
			}
		buffer.rewind();

		}

	private static void fillBuffer(IntBuffer buffer, int key)
		{
		while(buffer.remaining() != 0)
			{
			buffer.put(key);
			}
		buffer.rewind();

		}

	/**
	 * assuming image_height = image_width = 2n+1
	 *
	 * @param I_ImageSize   width and height of the height map
	 * @param spherical_tip true for a ball tip, false for a flat tip
	 * @return the height map, 65535 outside the tool
	 */

	public static float[] createToolHeightMap(int I_ImageSize, boolean spherical_tip)
		{
		// r is the radius in cells; for 30 it is 15.
		int r = I_ImageSize / 2; // 2n+1
		float[] res = new float[I_ImageSize * I_ImageSize];

		for(int y = 0; y < I_ImageSize; y++)
			for(int x = 0; x < I_ImageSize; x++)
				{
				// Distances are measured from cell centres: for x = 14 and r = 15, dx = -0.5. Near
				// the centre, t = 225 - 0.25 - 0.25 = 224.5, which lies inside the tool. At the
				// corner (0, 0), t = 225 - 210.25 - 210.25 is negative, so that cell gets 65535.
				double dx = x + 0.5 - r;
				double dy = y + 0.5 - r;
				double t = r * r - dx * dx - dy * dy;
				double h;
				if(t >= 0.0)
					if(spherical_tip)
						h = r - Math.sqrt(t);
					else
						h = 0;
				else
					h = 65535;
				res[x + y * I_ImageSize] = (float) h;
				}

		return res;
		}

	/**
	 * Scales each height by zscale and truncates toward zero to produce the fixed-point values the
	 * integer kernel uses.
	 */
	private static int[] asInt(float[] heightmap, int zscale)
		{
		int[] hmi = new int[heightmap.length];
		for(int i = 0; i < heightmap.length; i++)
			hmi[i] = (int) (heightmap[i] * zscale);
		return hmi;
		}

	/**
	 * Reads one point per line and returns three parallel arrays {x, y, z}. Any exception, such as
	 * a missing file, a line shorter than 27 characters or unparsable text, is printed and null is
	 * returned.
	 */
	public float[][] loadPath(String fn)
		{
		try
			{
			ArrayList<Float> points = new ArrayList<Float>();
			BufferedReader inp = new BufferedReader(new FileReader(fn));
			String l;
			while((l = inp.readLine()) != null)
				{
				int i = 0;
				// Each coordinate occupies a fixed 9-character column: characters 0–8, 9–17 and
				// 18–26 of the line.
				points.add(Float.parseFloat(l.substring(i, i + 9)));
				i += 9;
				points.add(Float.parseFloat(l.substring(i, i + 9)));
				i += 9;
				points.add(Float.parseFloat(l.substring(i, i + 9)));
				i += 9;
				}
			// Every line adds exactly three values, so dividing by three gives the point count.
			int N = points.size()/3;
			System.out.println("read in " + N + " tuplets");
			float[] x = new float[N];
			float[] y = new float[N];
			float[] z = new float[N];
			int i = 0;
			for(int q = 0; q < N; q++)
				{
				x[q] = points.get(i++);
				y[q] = points.get(i++);
				z[q] = points.get(i++);
				}
			return new float[][]{x, y, z};
			}
		catch(Exception e)
			{
			e.printStackTrace();
			return null;
			}
		}
}
