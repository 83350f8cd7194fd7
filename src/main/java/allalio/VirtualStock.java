package allalio;

import com.jogamp.opencl.CLBuffer;
import com.jogamp.opencl.CLCommandQueue;
import com.jogamp.opencl.CLContext;
import com.jogamp.opencl.CLDevice;
import com.jogamp.opencl.CLKernel;
import com.jogamp.opencl.CLMemory;
import com.jogamp.opencl.CLProgram;

import java.nio.IntBuffer;
import java.util.Hashtable;
import java.util.Random;

/**
 * The class represents the stock (material to mill) being virtually cut.
 * <p>
 * OpenCL is used to implement the heavy computation. A height map is used to represent the stock.
 */


public class VirtualStock
{

	private int m_OriginX, m_OriginY, m_OriginZ;
    private int m_SizeX, m_SizeY, m_SizeZ;

	private ToolCacheEntry m_CurrentTool;

    private CLContext m_Context;
    private CLDevice m_Device;
    private CLCommandQueue m_Queue;

    CLBuffer<IntBuffer> m_StockHeightMapBuffer;

	private  Hashtable<VirtualTool,ToolCacheEntry> m_ToolCache=new Hashtable<>();


	/**
	 * Constructor
	 * @param I_device Which one of the OpenCL devices to use?
	 */

    public VirtualStock(int I_device)
    {
        m_Context = CLContext.create();
        CLDevice[] devices = m_Context.getDevices();
        if(I_device<0 || I_device>=devices.length)
        {
        	m_Context.release();
        	throw new IllegalArgumentException("no such device");
        }
		m_Device = devices[I_device];
        m_Queue = m_Device.createCommandQueue();
    }


	/**
	 * Sets up an X by Y by Z block at the given origin and uploads its height map; each height is
	 * the remaining material at that cell, counted from the stock origin.
	 */
	public void createSquereStock(int X,int Y,int Z,int SizeX,int SizeY,int SizeZ)
    {
        m_OriginX=X;
        m_OriginY=Y;
        m_OriginZ=Z;
        m_SizeX=SizeX;
        m_SizeY=SizeY;
        m_SizeZ=SizeZ;

        // Cached kernels are built with this stock's origin and size as build defines, and are
        // bound to the previous stock buffer, so they cannot be reused after the stock changes.
        m_ToolCache.clear();

        // full height everywhere except a zero height border
        int[] heightmap=new int[SizeX * SizeY];
        for(int i=0; i<heightmap.length; i++)
            heightmap[i]=SizeZ;
        // Rows 0 and SizeY-1 and columns 0 and SizeX-1 are set to zero height, so a 10 by 10 stock
        // keeps an 8 by 8 block of full height.
        for(int a=0; a<SizeX; a++)
        {
            heightmap[a + SizeX * 0]=0;
            heightmap[a + SizeX * (SizeY - 1)]=0;
        }
        for(int a=0; a<SizeY; a++)
        {
            heightmap[0 + a * SizeX]=0;
            heightmap[(SizeX - 1) + a * SizeX]=0;
        }

        m_StockHeightMapBuffer=m_Context.createIntBuffer(heightmap.length,CLMemory.Mem.READ_WRITE);
        m_StockHeightMapBuffer.getBuffer().rewind();
        m_StockHeightMapBuffer.getBuffer().put(heightmap);
        m_StockHeightMapBuffer.getBuffer().rewind();
        // The upload is non-blocking; it reads from the host side of the buffer, so that buffer
        // must not be refilled until the queue has run the write.
        m_Queue.putWriteBuffer(m_StockHeightMapBuffer,false); // false - non blocking
    }

	void resetKernelArgs()
	{
	}
	/**
	 * Selects the tool for later cuts, building and caching a kernel per tool on first use;
	 * createSquereStock must have been called first, because the build defines and the stock
	 * argument come from it.
	 */
	public void setTool(VirtualTool tool)
	{
        ToolCacheEntry tcme=m_ToolCache.get(tool);
        if(tcme==null)
        {
            try
            {
                CLProgram program=m_Context.createProgram(this.getClass().getResourceAsStream("multimill_with_limit_check.cl"));
                int tool_size=tool.getSize();

                // The stock origin, the stock size and the tool size are baked into the program as
                // defines, so a kernel is tied to one stock geometry and one tool size.
                program.build(String.format("-Dstock_origin_x=%d", m_OriginX), String.format("-Dstock_origin_y=%d", m_OriginY), String.format("-Dstock_origin_z=%d", m_OriginZ), String.format("-Dstock_size_x=%d", m_SizeX),
                        String.format("-Dstock_size_y=%d", m_SizeY),
                        String.format("-Dtool_size=%d",tool_size)
                );

                CLKernel kernel=program.createCLKernel("multimill");
                CLBuffer<IntBuffer> thm=m_Context.createIntBuffer(tool_size * tool_size,CLMemory.Mem.READ_ONLY);

                tcme=new ToolCacheEntry(kernel,tool_size,thm);

                m_CurrentTool=tcme;

                m_CurrentTool.m_ToolHeightMapBuffer.getBuffer().rewind();
                // The tool height map must hold tool_size * tool_size values; the map is copied
                // into the host buffer only once, when the entry is created.
                m_CurrentTool.m_ToolHeightMapBuffer.getBuffer().put(tool.getHeightMap());

                m_CurrentTool.m_Kernel.setArg(KERNEL_ARG_TOOL,m_CurrentTool.m_ToolHeightMapBuffer);
                m_CurrentTool.m_Kernel.setArg(KERNEL_ARG_STOCK,m_StockHeightMapBuffer);

                m_ToolCache.put(tool,tcme);

            }
            catch(Exception e)
            {
                // Build and resource errors are rethrown unchecked, and nothing is cached, so the
                // next call for the same tool tries the build again.
                throw new RuntimeException(e);
            }
        }
        m_CurrentTool=tcme;
        m_CurrentTool.m_ToolHeightMapBuffer.getBuffer().rewind();
        // Every selection re-enqueues the tool upload, including for cached tools.
        m_Queue.putWriteBuffer(m_CurrentTool.m_ToolHeightMapBuffer,false);

	}

	/**
	 * Queues a cut through N points, points is an array of XYZXYZ... points.
	 *
	 * @param points 3*N length array XYZ1,XYZ2,...,XYZN
	 * @param offset not used, the points are read from the start of the array
	 * @param stride not used
	 * @param N      number of cut points
	 */
	public void queueCut(int[] points, int offset, int stride, int N)
	{

        // Requires setTool to have been called; otherwise m_CurrentTool is null.
        int tool_size = m_CurrentTool.m_ToolSize;
        CLKernel kernel = m_CurrentTool.m_Kernel;

        long t1 = System.nanoTime();

        // A fresh device buffer is allocated for every call; the first 3 * N ints of points are
        // copied, so the array must hold at least that many, while offset and stride are ignored.
        CLBuffer<IntBuffer> thm_points = m_Context.createIntBuffer(3 * N,CLMemory.Mem.READ_ONLY);
        thm_points.getBuffer().rewind();
        thm_points.getBuffer().put(points, 0, 3 * N);
        thm_points.getBuffer().rewind();
        m_Queue.putWriteBuffer(thm_points,false);

        kernel.setArg(KERNEL_ARG_POSITIONS, thm_points);
        // One launch covers all N positions, so the kernel has to loop over the position count
        // itself.
        kernel.setArg(KERNEL_ARG_POSCOUNT, N);

        // run the kernel over a tool_size x tool_size range
        m_Queue.put2DRangeKernel(kernel, 0, 0, tool_size, tool_size, 0, 0);
	}

	public void close()
	{
        m_Context.release();
	}

	public int getSizeX()
	{
		return m_SizeX;
	}

	public int getSizeY()
	{
		return m_SizeY;
	}

	/**
	 * Waits until all queued cuts are finished.
	 */
	public void finalizeCut()
	{
		m_Queue.finish();
    }


    /**
     * Waits for all queued cuts, then reads the stock back with a blocking read.
     */
    public int[] getHeightMap()
    {
		m_Queue.finish();
		m_Queue.putReadBuffer(m_StockHeightMapBuffer,true);
		m_Queue.finish();

        int[] tmpi=new int[m_SizeX * m_SizeY];

        m_StockHeightMapBuffer.getBuffer().rewind();
        m_StockHeightMapBuffer.getBuffer().get(tmpi);
        m_StockHeightMapBuffer.getBuffer().rewind();
        // The host copy is written back, and the tool buffer is re-uploaded and both arguments
        // rebound, so that later cuts see the same buffers as before; this requires a current
        // tool.
        m_Queue.putWriteBuffer(m_StockHeightMapBuffer,false);

        m_CurrentTool.m_ToolHeightMapBuffer.getBuffer().rewind();
        m_Queue.putWriteBuffer(m_CurrentTool.m_ToolHeightMapBuffer,false);
        // rebind the kernel arguments

        m_CurrentTool.m_Kernel.setArg(KERNEL_ARG_TOOL,m_CurrentTool.m_ToolHeightMapBuffer);
        m_CurrentTool.m_Kernel.setArg(KERNEL_ARG_STOCK,m_StockHeightMapBuffer);

        return tmpi;
    }

    public static void main(String ... args)
    {

        // continuously time a random cut on each of the first three devices
        while( true )
        {
            try
            {

                int NPOINTS=100000;

                Random rnd = new Random();
                int[] xyz = new int[3*NPOINTS];

                {
                    int i=0;
                    for (int q = 0; q < NPOINTS; q++)
                    {
                        xyz[i++]= (int) (100 +rnd.nextDouble()* 800);
                        xyz[i++]= (int) (100 +rnd.nextDouble()* 800);
                        xyz[i++]= (int) (20 +rnd.nextDouble()* 200);
                    }
                }
                // Each of the first three devices gets its own context; an index with no device
                // throws IllegalArgumentException, which the surrounding catch skips.
                for (int i = 0; i < 3; i++)
                {

                    VirtualStock vss = new VirtualStock(i);
                    System.out.print("dev " + i + " ");
                    {
                        VirtualTool vt = new VirtualTool(32);
                        // The random points lie in X and Y 100 to 900, and the tool is 32 cells
                        // centred on them, so a footprint spans at most 84 to 916, which fits
                        // inside the 1000 by 1000 stock.
                        vss.createSquereStock(0, 0, 0, 1000, 1000, 200);

                        vss.setTool(vt); // sets the current tool
                        long t1 = System.nanoTime();
                        vss.queueCut(xyz, 0, 3, NPOINTS);
                        vss.finalizeCut();
                        long t2 = System.nanoTime();
                        System.out.println(t2 - t1);
                    }
                    vss.close();
                }
            } catch (IllegalArgumentException e)
            {
                // not interested in these
            }
        }
    }

    /**
     * Holds one compiled kernel per tool together with the tool size and the device buffer of its
     * height map.
     */
    static class ToolCacheEntry
	{
		CLKernel m_Kernel;
		int m_ToolSize;
		CLBuffer<IntBuffer> m_ToolHeightMapBuffer;
		ToolCacheEntry(CLKernel kernel,int toolsize,CLBuffer<IntBuffer> tool_heightmap_buffer)
		{
			m_Kernel=kernel;
			m_ToolSize=toolsize;
			m_ToolHeightMapBuffer=tool_heightmap_buffer;
		}

	}

	/**
	 * These indices must match the parameter order of the multimill kernel.
	 */
	private static final  int KERNEL_ARG_TOOL=0;
	private static final  int KERNEL_ARG_STOCK=1;
    private static final  int KERNEL_ARG_POSITIONS=2;
    private static final  int KERNEL_ARG_POSCOUNT=3;
}
