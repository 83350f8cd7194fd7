/*
 * Exercises a controller over a serial link by hand. Each routine builds a request with a
 * CommandFormatter (reset, append commands, pack), sends it through sendCommand over the shared
 * m_ToadComm, and reads the reply with a ResponseParser: an error code first for each appended
 * command, then its data. main opens the port and repeats the version query, sometimes with
 * deliberately distorted send or reply lengths. The other routines poll an input, toggle an
 * output, run a probe move, or walk through go, position, move and home steps, printing what comes
 * back. m_ToadComm must be opened before any of them is called.
 */
package obladex;

import motorcontrol.MachController;

import toad4.CommandFormatter;
import toad4.ResponseParser;
import toad4.ToadComm;
import toad4.ToadCommSerial;

public class TestToadConnection
{
	private static volatile ResponseParser m_Parser;
	private static volatile CommandFormatter m_Formatter;
	public static ToadComm m_ToadComm;
	
	static
	{
		m_Parser = new ResponseParser();
		m_Formatter = new CommandFormatter();
	}
	
    /**
     * Writes cmdLen bytes, reads up to respLen into resp and primes the parser with the count
     * actually read. On failure the link is flushed; checksum and timeout errors are only logged
     * and the call returns normally without resetting the parser, while any other exception
     * propagates to the caller.
     */
    private static void sendCommand(byte[] cmd, int cmdLen, byte[] resp, int respLen, Object stopOnTrcbox) throws Exception
    {
		try
		{
	        m_ToadComm.write(cmd, cmdLen);
	        int numRead = m_ToadComm.read(resp, respLen);
	        
	        System.err.println("got bytes " + numRead);
			m_Parser.reset(numRead);
		}
		catch(Exception e)
		{
			m_ToadComm.flush();
			try
			{
				throw e;
			}
			catch (ResponseParser.ChecksumErrorException e1)
			{
				System.err.println("checksum error, retrying " );
			}
			catch (ToadComm.TimeoutException e1)
			{
				System.err.println("timeout, retrying " );
			}
		}
    }

    /**
     * Uses the shared m_Parser with a fresh formatter; each step is one round trip followed by
     * parseErrCode, and any exception stops the sequence and is printed.
     */
    public static void tesGt(ToadComm tc)
    {
		try
		{
			// dummy machcontroller
			new MachController(null, 8, null, null, null, null);
			
			CommandFormatter cmd = new CommandFormatter();
			ResponseParser response = m_Parser;
			
			// get the version string
		    getVersionString(0);
		    
		    for(int i = 0 ; i < 4 ; i++)
		    {
				cmd.reset();
				cmd.appendGo(i);
				cmd.appendMode(i, 15, true, true, 0, 0);
				cmd.pack();
				sendCommand(cmd.getBuffer(), cmd.getLength(), response.getBuffer(), cmd.getRespLength(), null);
				response.parseErrCode();
		    }

		    for(int i = 0 ; i < 4 ; i++)
		    {
		    	// set the axis pos to the axis index
				cmd.reset();
				// Axis i gets position i, so axes 0 to 3 end at 0, 1, 2 and 3.
				cmd.appendSetPos(i, i * 1);
				cmd.pack();
				sendCommand(cmd.getBuffer(), cmd.getLength(), response.getBuffer(), cmd.getRespLength(), null);
				response.parseErrCode();
		    }
		    
	    	for(int i = 0 ; i < 4 ; i++)
		    {
	    		// setup and move
				cmd.reset();
				// Every pass queues the same out-and-back pair on axis 0, four pairs in all.
				int axis = 0;
				
				cmd.appendMove(axis, 100, 1000);
				cmd.appendMove(axis, -100, 1000);
				
				cmd.pack();
				sendCommand(cmd.getBuffer(), cmd.getLength(), response.getBuffer(), cmd.getRespLength(), null);
				response.parseErrCode();
		    }

	    	{
	    		// queue state
	    		int prev = -1;
		    	for(;;)
		    	{
					cmd.reset();
					cmd.appendGetPos(0);
					// Two commands in one packet give two reply sections, each with its own error
					// code, hence the second parseErrCode below.
					cmd.appendGetQueueState(0);
					
					cmd.pack();
					sendCommand(cmd.getBuffer(), cmd.getLength(), response.getBuffer(), cmd.getRespLength(), null);
					response.parseErrCode();
			        int pos = response.parseQuadByte();
	
			        response.parseErrCode();
			        int state = response.parseByte();
			        int slots = response.parseByte();
			        
			        if(prev != state)
			        	System.out.println("pos " + pos + " size " + state + " cpcty " + slots);
			        
			        prev = state;
			        
			        // Polls until the reported state is 0, printing only when it changes.
			        if(state == 0)
			        	break;
		    	}
	    	}

	    	{
				cmd.reset();
				int axis = 0;
				int acceldecel = 100;
				int speed = 1000;
				int backoff = 10000;
				int comedown = 10000;
				
				// The home reply is not parsed; the loop below polls state until it reads 1 or 2.
				cmd.appendHome(axis, acceldecel, speed, backoff, comedown);
				
				cmd.pack();
				sendCommand(cmd.getBuffer(), cmd.getLength(), response.getBuffer(), cmd.getRespLength(), null);
				
	    		// query state
	    		int prev = -1;
		    	for(;;)
		    	{
					cmd.reset();
					cmd.appendGetState(0);
					
					cmd.pack();
					sendCommand(cmd.getBuffer(), cmd.getLength(), response.getBuffer(), cmd.getRespLength(), null);
					response.parseErrCode();
			        int state = response.parseByte();
			        
			        if(prev != state)
			        	System.out.println("state " + state);
			        
			        prev = state;
			        
			        if(state == 1 || state == 2)
			        	break;
		    	}
	    	}
	    	
			Thread.sleep(1000);
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }

    /**
     * flags 10 and 20 make the expected reply one byte shorter or longer, 30 and 40 send one byte
     * fewer or more; any other value sends the request unchanged.
     */
    private static String getVersionString(int flags) throws Exception
    {
		// version string
		String version = null;
    	{
			m_Formatter.reset();
			m_Formatter.appendGetVersion();
			m_Formatter.pack();
			
			int respLength = m_Formatter.getRespLength();
			int srcLength = m_Formatter.getLength();
			
			if(flags == 10)
			{
				System.err.println("read too little");
				respLength--;
			}
			if(flags == 20)
			{
				System.err.println("read too much");
				respLength++;
			}
			if(flags == 30)
			{
				System.err.println("send too little");
				srcLength--;
				
			}
			if(flags == 40)
			{
				System.err.println("send too much, ignored by toad?");
				srcLength++;				
			}
			sendCommand(m_Formatter.getBuffer(), srcLength, m_Parser.getBuffer(), respLength, null);
	    	m_Parser.parseErrCode();
	    	version = m_Parser.parseString();
    	}
    	return version;
    }
    
    public static void doTestInputCommand()
    {
    	try 
    	{
	    	int input = 0;
	    	// Polls input 0 every 500 ms until an exception ends it.
	    	for(;;)
	    	{
				m_Formatter.reset();
				m_Formatter.appendGetInput(0);
				m_Formatter.pack();
				sendCommand(m_Formatter.getBuffer(), m_Formatter.getLength(), m_Parser.getBuffer(), m_Formatter.getRespLength(), null);
		    	m_Parser.parseErrCode();
		    	input = m_Parser.parseByte();
		    	System.out.println("input value = " + input);
		    	
		    	Thread.sleep(500);
	    	}
		} 
    	catch (Exception e) 
    	{
			e.printStackTrace();
		}
        
    }
 

    public static void doTestOutputCommand()
    {
    	try 
    	{
	    	int input = 0;
	    	for(;;)
	    	{
	    		System.out.println("output value = " + input);
	    		
				m_Formatter.reset();
				m_Formatter.appendSetOutput(0, input);
				m_Formatter.pack();
				sendCommand(m_Formatter.getBuffer(), m_Formatter.getLength(), m_Parser.getBuffer(), m_Formatter.getRespLength(), null);
		    	m_Parser.parseErrCode();
		    	// Alternates output 0 between 0 and 1, starting at 0.
		    	input = (input == 1) ? 0 : 1;
		    	
		    	Thread.sleep(500);
	    	}
		} 
    	catch (Exception e) 
    	{
			e.printStackTrace();
		}
        
    }
    
    public static void doProbeTest()
    {
    	try
		{
	    	int pollInt = 500;
	    	
    		int channel = 0, dlytime = 0, maxpos = 10000;
    		
    		System.out.println(System.currentTimeMillis());
    		
			m_Formatter.reset();
			
			int axis = 0;
			m_Formatter.appendGo(axis);
			// Doubles both values, so the move targets 4000 with speed 2236.
			int scale = 2;
			
			{
				// single axis accel/move
				m_Formatter.appendMode(axis, 15, true, true, 0, 0);
				// Configure, arm and move go out in one packet behind the go and mode commands.
				m_Formatter.appendConfigProbe(channel, dlytime);
				m_Formatter.appendArmProbe(axis, 100, maxpos);
				int pos = 2000, speed = 1118;
				m_Formatter.appendMove(axis, pos * scale, speed * scale);
			}

			m_Formatter.pack();
			
			// run the probe sequence
			sendCommand(m_Formatter.getBuffer(), m_Formatter.getLength(), m_Parser.getBuffer(), m_Formatter.getRespLength(), null);
	    	m_Parser.parseErrCode();
	    	
	    	for(;;)
	    	{
	    		System.out.println("poll for probe completion");
	    		Thread.sleep(pollInt);        // and pause a bit so we don't get in the way

	    		// and see if it's finished yet.
	    		m_Formatter.reset();
	    		m_Formatter.appendGetQueueState(axis);
	    		m_Formatter.pack();
				sendCommand(m_Formatter.getBuffer(), m_Formatter.getLength(), m_Parser.getBuffer(), m_Formatter.getRespLength(), null);
		    	m_Parser.parseErrCode();
		    	// The loop ends once the first byte of the queue reply is zero or less; the second
		    	// byte is read and dropped.
		    	int slots = m_Parser.parseByte();
		    	m_Parser.parseByte();
		    	if (slots <= 0)
		    		break;
	    	}

			// get the trigger position
			m_Formatter.reset();
			m_Formatter.appendGetProbePos(axis);
			m_Formatter.pack();
			sendCommand(m_Formatter.getBuffer(), m_Formatter.getLength(), m_Parser.getBuffer(), m_Formatter.getRespLength(), null);
			m_Parser.parseErrCode();
			
			int probe = m_Parser.parseQuadByte();
			// 0x80000000 is Integer.MIN_VALUE, treated here as no trigger.
			if(probe == 0x80000000)
				System.out.println("Probe fail");
			else
				System.out.println("Probe trig position " + probe);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }
    
    public static void main(String[] args)
    {
    	try
		{
	        m_ToadComm = new ToadCommSerial();
	        m_ToadComm.openConnection("ttyACM0");
	        
	        for(int i = 0 ; i < 100 ; i++)
	        {
	        	try
	        	{
	        		// (i % 40) + 1 runs from 1 to 40, so only i = 9, 19, 29, 39 and their repeats
	        		// from 49 on hit a distortion; i = 9 gives 10, a read one byte short. Each
	        		// failure prints and pauses 500 ms before the next try.
	        		String v = getVersionString((i % 40) + 1);
	        		System.out.println("firmware version: " + v);
	        	}
	        	catch(Exception e)
	        	{
	        		System.out.println(e.getClass().getSimpleName() + " " + e.getMessage());
	        		Thread.sleep(500);
	        	}
	        }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }
}
