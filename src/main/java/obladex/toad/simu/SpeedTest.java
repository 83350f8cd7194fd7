/*
 * Times two ways of counting random points inside a rectangle: a strided scan of one flat int
 * array, and a scan through one Item object per record. Call init first; main then alternates both
 * scans 1000 times.
 */
package obladex.toad.simu;

import java.util.Random;

public class SpeedTest {
	
	/**
	 * There are N records of M ints each, so the flat array holds N*M = 4,000,000 values.
	 */
	int N = 1000_000;
	int M = 4;
	
	int[] m_Ints;
	Item[] m_Items;
	
	int m_MinX;
	int m_MaxX;
	int m_MinY;
	int m_MaxY;
	
	/**
	 * These are the offsets of x and y inside each M-int record.
	 */
	int xIndex;
	int yIndex;
	public void init()
	{		
		Random random = new Random();
		
		m_MinX = -1_000_000_000;
		m_MaxX = 1_000_000_000;
		m_MinY = -1_000_000_000;
		m_MaxY = 1_000_000_000;
		
		xIndex = 1;
		yIndex = 2;

		m_Ints = new int[N * M];
		m_Items = new Item[N];
		
		for (int i=0; i<N; i++) {
			for (int j=0; j<M; j++) {
				m_Ints[i * M + j] = random.nextInt();
			}
			// Each Item gets the shared array, its record's start offset i*M and the length M.
			m_Items[i] = new Item(m_Ints, i * M, M);
		}
	}
	
	public void run1()
	{		
		int count = 0;
		
        long start = System.nanoTime();
		
		final int k = N * M;
				
		for (int i=0; i<k; i+=M) {
			int xi = m_Ints[i + xIndex];
			int yi = m_Ints[i + yIndex];
			if (m_MinX<=xi && xi<=m_MaxX && m_MinY<=yi && yi<=m_MaxY) {
				 count++;
			}
		}
		
		long end = System.nanoTime();
// Long division by 1,000 truncates nanoseconds to microseconds, and /1000.0 turns that into ms;
// for example, 2,345,678 ns prints 2.345.
System.out.println("Run 1: Count "+count+" time "+(((end-start)/1_000L)/1_000.0)+" ms");
	}
	public void run2()
	{		
		int count = 0;
		
        long start = System.nanoTime();	
				
		for (int i=0; i<N; i++) {
			Item item = m_Items[i];
			int xi = item.m_Ints[xIndex];
			int yi = item.m_Ints[yIndex];
			if (m_MinX<=xi && xi<=m_MaxX && m_MinY<=yi && yi<=m_MaxY) {
				 count++;
			}
		}
		
		long end = System.nanoTime();

System.out.println("Run 2: Count "+count+" time "+(((end-start)/1_000L)/1_000.0)+" ms");
	}
	
	public static void main(String[] args) {
	
		SpeedTest test = new SpeedTest();
		
		test.init();
		
		for (int i=0; i<1000; i++) {
	
			test.run1();
			test.run2();
		}	
		
	}
}
