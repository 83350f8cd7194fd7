/*
 * Replays a binary motion log: parse(String) reads fixed 144-byte records and decodes each with
 * the private parse into running per-axis positions. It writes one text line per record to the
 * log's name plus ".txt" and feeds the first three axes into the planned and machined toolpath
 * displays. Step counts become display units by dividing by each motor's step ratio, negated when
 * its direction polarity is 0. The statics T0, min and max carry the log start and the extreme
 * gaps between records across calls, so only one log can be replayed at a time.
 */
package obladex;

import obladex.gcode.MachParam;

import java.io.FileInputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFrame;

import net.miginfocom.swing.MigLayout;

public class ParseToadCommLog {

	private static int N = 4;
	private static long T0;


    public static JFrame newWindow(String title)
    {
        JFrame frame = new JFrame(title);
        frame.getContentPane().setLayout(new MigLayout("fill"));
        frame.setLocation(100, 100);
        frame.setSize(800, 600);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        return frame;
    }


	static SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm");
	static long min, max;

	private static void parse(int pos, byte[] data, int[] position, int[] planned,long[] time, PrintStream out)
	{
		// A record whose first byte is 0 resets every axis position to the planned position
		// decoded from the previous record.
		if(data[0] == 0) {
			for(int i=0; i<N; i++)
				position[i] = planned[i];
		}

		// Bytes 8 to 15 hold a big-endian 64-bit timestamp in milliseconds, as its use with Date
		// and the minute/second split below shows.
		long _time = 
			+ ((data[8] & 0xffL) << 56)
			+ ((data[9] & 0xffL) << 48)
			+ ((data[10] & 0xffL) << 40)
			+ ((data[11] & 0xffL) << 32)
			+ ((data[12] & 0xffL) << 24)
			+ ((data[13] & 0xffL) << 16)
			+ ((data[14] & 0xffL) << 8)
			+ ((data[15] & 0xffL) << 0)
			;

		// the first record of a log starts the elapsed time
		if(time[0] == 0)
			T0 = _time;

		long deltat = _time - time[0];
		// Skipped for the first record, whose predecessor time is still 0; after that each new
		// smallest or largest gap is printed.
		if(time[0] > 0) {
			if(deltat < min) {
				min = deltat;
				System.out.println(sdf.format(new Date(_time)) + " min " + min);
			}
			if(deltat > max) {
				max = deltat;
				System.out.println(sdf.format(new Date(_time)) + " max " + max);
			}
		}
		time[0] = _time;


		int[] _qSize	= new int[4];
		int[] _qFree	= new int[4];
		boolean[] _qEmpty = new boolean[4];
		boolean[] _qFull = new boolean[4];
		for(int i=0; i<N; i++) {
			// The queue block starts 64 bytes past pos, 8 bytes per axis: a little-endian 32-bit
			// planned position, then a byte whose high nibble is the queue size and low nibble the
			// free count, so 0x53 gives size 5, free 3.
			int	_pos = pos + 64 + 8*i;
			planned[i]	= (data[_pos] & 0xff) + ((data[_pos + 1] & 0xff) << 8) + ((data[_pos + 2] & 0xff) << 16) + ((data[_pos + 3] & 0xff) << 24);
			_qSize[i]	= (data[_pos+4] >> 4) & 0xf;
			_qFree[i]	= data[_pos+4]  & 0xf;
			_qEmpty[i]	= _qFree[i] == 0;
			_qFull[i]	= _qFree[i] >= _qSize[i];
		}

		int[]	_dv			= new int[4];
		int[]	_ds			= new int[4];
		for(int i=0; i<N; i++) {
			int	_pos = pos + 8*i;

			if(data[_pos] == 1) {
				// The move block at pos + 8*i counts only when its first byte is 1; bytes 2-3 and
				// 4-5 are the little-endian step delta and frequency.
				int _deltaStep  = (0xff & data[_pos+2]) + ((0xff & data[_pos+3]) << 8);
				int _partialFreq= (0xff & data[_pos+4]) + ((0xff & data[_pos+5]) << 8);
				// sign-extend the 16-bit step delta
				if((_deltaStep & 0x8000) != 0) {
					// 0xFFFF becomes 0xFFFFFFFF, that is -1, while 0x0001 stays 1.
					_deltaStep |= 0xffff0000;
				}

				position[i] += _deltaStep;
				_dv[i] = _partialFreq;
				_ds[i] = _deltaStep;
			}
		}

	// Elapsed time since T0 is split for display: 125432 ms prints as 2:05:432.
	long	minutes = (_time - T0) / 1000 / 60;
	long	sec = (_time - T0) / 1000 % 60;
	long	mil = (_time - T0) %  1000;

		out.printf("[%d]  %d:%02d:%03d >>> ", _time, minutes, sec, mil);

		out.printf("   speed ");
		for(int i=0; i<N; i++)
			out.printf("%7d", _dv[i]);

		out.printf("   move ");
		for(int i=0; i<N; i++)
			out.printf("%7d", _ds[i]);

		out.printf("   plan ");
		for(int i=0; i<N; i++)
			out.printf("%7d", planned[i]);

		out.printf("   pos ");
		for(int i=0; i<N; i++)
			out.printf("%7d", position[i]);

		out.printf("   queue ");
		for(int i=0; i<N; i++) {
			out.printf("  ");
			if(_qEmpty[i])
				out.printf("e");
			else if(_qFull[i])
				out.printf("F");
			else
				out.printf("%d", _qFree[i]);
		}

		out.println();
	}


	public static void parse(String fname) {

		try(PrintStream out = new PrintStream(fname + ".txt")) {

			int _headerSize = 16;
			double[] _scale = new double[N];
			
			try(FileInputStream in = new FileInputStream(fname)) {

				Main.m_Main.m_ToolpathDisplayPanel.clearAllToolpaths();

				for(int i=0; i<N; i++) {
					_scale[i] = 1.0 / Main.m_Main.m_MachController.m_MachState.getParamDouble(
							MachParam.MOTOR_STEP_RATIO_OFFSET,
							i);

					int	_reverse = Main.m_Main.m_MachController.m_MachState.getParamInt(
							MachParam.MOTOR_DIR_POLARITY_OFFSET,
							i);
					if(_reverse == 0)
						_scale[i] = -_scale[i];
				}

				int[] _pos = new int[N];
				int[] _plan = new int[N];
				// A 16-byte header plus a 128-byte body, 144 bytes in all; the body is decoded
				// from offset 16.
				byte[]	_message = new byte[_headerSize + 2 * _headerSize * N];

				long[]	_time = new long[] { 0 };
				max = 0;
				min = Long.MAX_VALUE;
				boolean _first = true;
				// Stops at the first read that doesn't fill a whole record, end of file included.
				while(in.read(_message) == _message.length) {
					parse(_headerSize, _message, _pos, _plan, _time, out);

					if(_first) {
						System.out.println("Log start " + sdf.format(new Date(_time[0])));
						_first = false;
					}
					
					// Only the first three axes are drawn; the fourth is decoded and printed but
					// not plotted.
					double[] _prevper = new double[3];
					double[] _per = new double[3];
					for(int i=0; i<3; i++) {
						_prevper[i] = _scale[i] * _pos[i];
						_per[i] = _scale[i] * _plan[i];
					}
	        		Main.m_Main.m_ToolpathDisplayPanel.m_PlannedToolPath.concatToolMove(
	        				false, 
	        				false,
	    				0.0, 
	    				_prevper);
	
	        		Main.m_Main.m_ToolpathDisplayPanel.m_MachinedToolPath.concatToolMove(
	        				false, 
	        				false,
	    				0.0, 
	    				_per);
				}
				System.out.println("Log end " + sdf.format(new Date(_time[0])));
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
