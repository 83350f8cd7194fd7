package allalio;

import com.jogamp.common.os.Platform;
import com.jogamp.opencl.CLBuffer;
import com.jogamp.opencl.CLCommandQueue;
import com.jogamp.opencl.CLContext;
import com.jogamp.opencl.CLDevice;
import com.jogamp.opencl.CLKernel;
import com.jogamp.opencl.CLMemory;
import com.jogamp.opencl.CLProgram;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.FloatBuffer;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class Demo {

	// width & height of the tool heightmap
	static final int tool_size=128;
	// width & height of the whole stock
	static final int stock_size_x=800;
	static final int stock_size_y=600;
	// how many cutting steps we do to have a decently visible amount to calculate
	static final int N=100000;

	public static void main(String[] args) throws IOException {
		new Demo().run();
	}

	/**
	 * stock_size and tool_size come from the -D build options. Each work item writes only its own
	 * stock cell, since distinct x,y inside the tool square map to distinct indices while
	 * tool_size is at most stock_size. A cell is only ever lowered, down to the tool surface plus
	 * z.
	 */
	private final static String kernelFunction=""+

			"kernel void millcut("+
			"\t\t\t\t\t\t\t\t\t\t\t\t\t\tglobal const float* tool, "+
			"\t\t\t\t\t\t\t\t\t\t\t "+
			"\tglobal float* stock, "+//NEVER touch this array inside this kernel twice
			"\t\t\t\t\t\t\t\t\t\t\t\t "+
			"\tint tool_pos_x, "+
			"\t\t\t\t\t\t\t\t\t\t\t\t\t "+
			"\tint tool_pos_y, "+
			"\t\t\t\t\t\t\t\t\t\t\t\t\t "+
			"\tint tool_pos_z "+
			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t "+
			"\t) {"+
			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t "+
			"\tint x=get_global_id(0);"+
			"\t\t\t\t\t\t\t\t\t\t\t\t "+
			"\tint y=get_global_id(1);"+
			"\t\t\t\t\t\t\t\t\t\t\t\t "+
			"\tint si = (x + tool_pos_x) + (y + tool_pos_y) * stock_size;"+
			"\t\t\t\t"+
			"int ti = x + y * tool_size;"+
			"\t\t\t\t\t\t\t\t\t\t\t\t"+
			"float h=tool[ti]+tool_pos_z;"+
			"\t\t\t\t\t\t\t\t\t\t\t\t"+
			"if (stock[si] > h)"+
			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t"+
			"stock[si] = h;"+
			"\t\t\t\t\t\t\t\t\t\t\t\t\t"+
			"}"
			;

	// a useless kernel only to test transfer-speeds
	private final static String kernelFunction2=""+
			"kernel void millcut("+
			"\t\t\t\t\t\t\t\t\t\t\t\t\t\tglobal const float* tool, "+
			"\t\t\t\t\t\t\t\t\t\t\t "+
			"\tglobal float* stock, "+//NEVER touch this array inside this kernel twice
			"\t\t\t\t\t\t\t\t\t\t\t\t "+
			"\tint tool_pos_x, "+
			"\t\t\t\t\t\t\t\t\t\t\t\t\t "+
			"\tint tool_pos_y, "+
			"\t\t\t\t\t\t\t\t\t\t\t\t\t "+
			"\tint tool_pos_z "+
			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t "+
			"\t) {"+
			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t "+
			"\tint x=get_global_id(0);"+
			"\t\t\t\t\t\t\t\t\t\t\t\t "+
			"\tint y=get_global_id(1);"+
			"\t\t\t\t\t\t\t\t\t\t\t\t\t"+
			"stock[x+y*stock_size] = 0;"+
			"\t\t\t\t\t\t\t\t\t\t\t\t\t"+
			"}"
			;

	void run() {
		boolean b=Platform.AWT_AVAILABLE;
		
		try {

			// try to create a context using the first available device
			CLContext ctx = CLContext.create(); 
			// in case no suitable device is available an exception is thrown  
			System.out.println("created "+ctx);

			try {
				for (CLDevice device : ctx.getDevices()) {
					System.out.println("available device "+device);
				}
				// use first device
				CLDevice d = ctx.getDevices()[0];
				System.out.println("using "+d);
				// create command queue on first device
				CLCommandQueue q = d.createCommandQueue();

				// create program from kernel source & build it
				CLProgram p = ctx.createProgram(kernelFunction).build(
					String.format("-Dstock_size=%d",stock_size_x),
					String.format("-Dtool_size=%d",tool_size)
				);

				// create Device-Buffers & transfer the data to the device
				CLBuffer<FloatBuffer> clBufferTool = ctx.createFloatBuffer(tool_size*tool_size, CLMemory.Mem.READ_ONLY);
				CLBuffer<FloatBuffer> clBufferStock = ctx.createFloatBuffer(stock_size_x*stock_size_y, CLMemory.Mem.READ_WRITE);
				// The tool takes 65,536 bytes and the stock 1,920,000 bytes; integer division
				// prints 1MB.
				System.out.println("used device memory: "+(clBufferTool.getCLSize()+clBufferStock.getCLSize())/(1000*1000)+"MB");

				// init tool & stock data & fill its buffers in host memory
				fillBuffer(clBufferStock.getBuffer(), 128);

				for(int i=0;i<tool_size*tool_size;i++) {
					clBufferTool.getBuffer().put(10.0f);
				}
				// Each put advances the position, so rewind before the next put and before reads.
				// The height map has tool_size*tool_size entries, so it replaces every 10.0f
				// written above.
				clBufferTool.getBuffer().rewind();
				clBufferTool.getBuffer().put(createToolHeightMap(tool_size));
				clBufferTool.getBuffer().rewind();

				// create kernel from program
				CLKernel kernel=p.createCLKernel("millcut");
				// putArg fills arguments 0 and 1 in order; the setArg indices 2-4 below follow the
				// kernel's parameter order.
				kernel.putArg(clBufferTool);
				kernel.putArg(clBufferStock);

				// copy input buffers into device buffers
				q.putWriteBuffer(clBufferTool, false);
				q.putWriteBuffer(clBufferStock, false);

				// enqueue N calls of mill_cut kernel
				long start_ns=0;
				start_ns=System.nanoTime(); 
				for(int i=0;i<N;i++) {
					// calculate position using modulo, just to simulate some movement
					int pos_x=i%700;
					int pos_y=pos_x/2;
					int pos_z=pos_x/3;
					kernel.setArg(2, pos_x);
					kernel.setArg(3, pos_y);
					kernel.setArg(4, pos_z);

					// enqueue mill function with a global workSize of tool_size x tool_size kernel-instances 
					q.put2DRangeKernel(kernel, 0, 0, tool_size, tool_size, 0, 0);
				}
				// This measures only enqueuing; finish below waits for the device.
				long duration_ns=System.nanoTime()-start_ns;
				System.out.println("submitting computation took: "+duration_ns/(1000*1000)+" ms");
				q.finish();
				long duration_ns2=System.nanoTime()-start_ns;
				System.out.println("total computation took: "+duration_ns2/(1000*1000)+"ms");
				// calculate how many ns it took per height operation
				System.out.println("time per height op "+(double)(duration_ns2)/(N*tool_size*tool_size)+" ns");
				// calculate how many 2DRangeKernels ran per second
				System.out.println("2DRange-ops / sec "+N*1000000000L/duration_ns2);
				
				// read stock-height-data from device
				q.putReadBuffer(clBufferStock, true).finish();
				
				// display it
				FloatBuffer  fb=clBufferStock.getBuffer();
				// and convert it to byte[]
				byte[] data=new byte[stock_size_x*stock_size_y];
				for(int i=0;i<data.length;i++) {
					// Stock starts at 128 and is only ever lowered by non-negative heights, so
					// values lie in 0..128. A value of 128 becomes -128 as a signed byte but
					// displays as 128.
					data[i]=(byte)fb.get(i);
				}
				// convert byte[] to BufferedImage
				final BufferedImage img=getGrayscale(stock_size_x, stock_size_y, data);
				// open & display BufferedImage in default SwingFrame
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						JFrame f=new JFrame(getClass().getSimpleName());
						f.add(new JLabel(new ImageIcon(img)));
						f.pack();
						f.setLocationRelativeTo(null);
						f.setVisible(true);
					}
				});
			}

			finally {
				ctx.release(); // => clReleaseContext()
			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static BufferedImage getGrayscale(int w, int h, byte[] data)
	{
		java.awt.color.ColorSpace colorSpace=java.awt.color.ColorSpace.getInstance(java.awt.color.ColorSpace.CS_GRAY);
		int[] bits=new int[] {8};
		java.awt.image.ColorModel cm=new java.awt.image.ComponentColorModel(colorSpace, bits, false, true, java.awt.Transparency.OPAQUE, java.awt.image.DataBuffer.TYPE_BYTE);
		java.awt.image.WritableRaster raster=java.awt.image.Raster.createWritableRaster(cm.createCompatibleSampleModel(w, h), new java.awt.image.DataBufferByte(data, w*h), null);
		//..TODO: optionally invert values 
		return new BufferedImage(cm, raster, false, null);
	}

	private static void   fillBuffer(FloatBuffer  buffer, float  value) {
		while(buffer.remaining() != 0)
			buffer.put(value);
		// This fills from the current position to the limit, then rewinds so readers start at 0.
		buffer.rewind();
	}

	private static float[] createToolHeightMap(int edge) {
		int half_edge=edge/2;
		float[] toolHeight=new float[edge*edge];
		for(int j=0;j<edge;j++) {
			for(int i=0;i<edge;i++) {
				// This is a ball-end profile: half_edge minus the sphere's vertical extent,
				// sampled at pixel centres (+.5). For edge 128 the middle pixels give
				// 64-sqrt(4095.5)≈0.004, and cells outside the circle get Float.MAX_VALUE.
				double sphere=half_edge*half_edge-(i-half_edge+.5)*(i-half_edge+.5)-(j-half_edge+.5)*(j-half_edge+.5);
				double radiusAvg=sphere>=0?half_edge-Math.sqrt(sphere):Float.MAX_VALUE;
				toolHeight[i+j*edge]=(float)radiusAvg;
			}	
		}
		return toolHeight;
	}
}
