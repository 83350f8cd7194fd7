/*
 * A fixed ring buffer passes records between threads. Each record holds a trunk number, a progress
 * value and three position values. put and get synchronize on the instance.
 */
package motorcontrol;

public class ProgressQueue 
{
    private final int SIZE = 3;
    private final int QUEUE_SIZE = 1024 * 2;
	/**
	 * Each record takes SIZE+1 doubles, progress first and then the coordinates, alongside one int
	 * slot in m_Queue2.
	 */
	private double[] m_Queue = new double[QUEUE_SIZE * (SIZE + 1)];
	private int[] m_Queue2 = new int[QUEUE_SIZE];
	
	private int m_WriteAt;
	private int m_ReadFrom;
	private int m_WriteAt2;
	private int m_ReadFrom2;
	
	public ProgressQueue()
	{
	}
	
	public synchronized void put(int trunk, double progress, double[] position)
	{
		m_Queue2[m_WriteAt2++] = trunk;
		m_Queue[m_WriteAt++] = progress;
		for (int k = 0; k < SIZE; k++)
			m_Queue[m_WriteAt++] = position[k];
		
		// The record count sets when to wrap, and both write indices return to zero together after
		// QUEUE_SIZE records.
		if (m_WriteAt2 >= QUEUE_SIZE)
			m_WriteAt = m_WriteAt2 = 0;
	}
	
	/** @return Trunk number, -1 if no data */
	public synchronized int get(double[] position)
	{
		// The buffer is empty when the read and write record indices are equal. Then position is
		// left untouched.
		if (m_ReadFrom2 == m_WriteAt2)
			return -1;
		
		int trunk = m_Queue2[m_ReadFrom2++];
		double progress = m_Queue[m_ReadFrom++];
		for (int k = 0; k < SIZE; k++)
			position[k] = m_Queue[m_ReadFrom++];

		if (m_ReadFrom2 >= QUEUE_SIZE)
			m_ReadFrom = m_ReadFrom2 = 0;
		
		return trunk;
	}
}
