/*
 * Simulates the command interpreter of a stepper controller. processMessage checks one framed,
 * checksummed request, splits each command byte into a 5-bit command and a 3-bit motor number,
 * reads that command's big-endian arguments and calls the inherited stepper methods. Each command
 * appends a status byte, and sometimes data, to the response, which is then framed with a length
 * header and checksum in the same way. The parse helpers share the read index lptr and the
 * remaining count linelen with the decode loop, so every argument byte they read is also taken off
 * the bytes left to decode.
 */
package obladex.toad.simu;

class CmdInterp extends StepperState {
    static final int MAX_ARGS = 7;
    /**
     * Status codes written as the first response byte of each command; only OK, QUEUE_FULL,
     * MISSING and BAD_COMMAND are emitted by this class.
     */
    static final byte ARG_OK = 0x00;
    static final byte ARG_QUEUE_FULL = 0x01;
    static final byte ARG_MISSING = 0x02;
    static final byte ARG_POS = 0x03;
    static final byte ARG_NEG = 0x04;
    static final byte ARG_WILDCARD = 0x05;
    static final byte ARG_OVERFLOW = 0x06;
    static final byte ARG_BAD_MOTOR = 0x07;
    static final byte ARG_TOO_MANY = 0x08;
    static final byte ARG_MIN = 0x09;
    static final byte ARG_MAX = 0x0a;
    static final byte ARG_BAD_COMMAND = 0x0b;
    static final byte ARG_LINE_TOO_LONG = 0x0c;
    static final int MAX_LINE_LEN = 32;
    static final int MAX_RESP = 48;

    /**
     * Values of the 5-bit command field, bits 3 to 7 of each command byte.
     */
    final byte CMD_MOVE_REVERSE = 0x00;
    final byte CMD_MOVE_FORWARD = 0x01;
    final byte CMD_JOG_REVERSE = 0x02;
    final byte CMD_JOG_FORWARD = 0x03;
    final byte CMD_RAMP_UP_REVERSE = 0x04;
    final byte CMD_RAMP_UP_FORWARD = 0x05;
    final byte CMD_RAMP_DOWN_REVERSE = 0x06;
    final byte CMD_RAMP_DOWN_FORWARD = 0x07;
    final byte CMD_RESET_QUEUE = 0x08;
    final byte CMD_ENABLE_QUEUE = 0x09;
    final byte CMD_QUEUE_STATE = 0x0a;
    final byte CMD_MOTOR_STATE = 0x0b;
    final byte CMD_SET_MODE = 0x0c;
    final byte CMD_SEEK_HOME = 0x0d;
    final byte CMD_CTRL_JOG = 0x0e;
    final byte CMD_SET_POS = 0x0f;
    final byte CMD_GET_POS = 0x10;
    final byte CMD_GET_VERSION = 0x11;
    final byte CMD_ARM_PROBE = 0x12;
    final byte CMD_GET_PROBE_POS = 0x13;
    final byte CMD_CONFIG_PROBE = 0x14;
    final byte CMD_SET_OUTPUT = 0x15;
    final byte CMD_GET_INPUT = 0x16;


    /**
     * Payload bytes not yet decoded; each command byte and each parsed argument byte lowers it by
     * one.
     */
    byte linelen;
    boolean lineTooLong;
    byte[] linebuffer;
    /**
     * Read index into linebuffer; it starts at 1, just past the length header.
     */
    int lptr;

    byte forward;
    byte rampup;
    byte motor;

    byte cmd = (byte) (motor >> 3);
    byte[] rbuffer = new byte[MAX_RESP];
    /**
     * Write index into rbuffer; index 0 is kept for the response header.
     */
    int rlen = 0;
    int position;
    private long T0;
    
    void binaryOut(byte b) {
        rbuffer[rlen++] = b;
    }

    /**
     * Consumes one argument byte, advancing lptr and lowering linelen together.
     */
    byte parseByte() {
        linelen--;
        return linebuffer[lptr++];
    }

    /** big-endian ordering */
    short parseDoubleByte() {
        // Java evaluates the left operand first, so the first byte read becomes the high byte:
        // 0x12 0x34 gives 0x1234.
        return (short) (((parseByte() & 0xff) << 8) | ((parseByte() & 0xff)));
    }

    /** big-endian ordering */
    int parseQuadByte() {
        // The 0xffff masks stop a negative short from sign-extending over the high half: 00 01 80
        // 00 gives 0x00018000.
        return ((parseDoubleByte() & 0xffff) << 16) | ((parseDoubleByte() & 0xffff));
    }

    private void missing_data() {
        binaryOut(ARG_MISSING);
    }

    private void queue_full() {
        binaryOut(ARG_QUEUE_FULL);
    }

    private void move() {
        // Needs two 16-bit arguments (4 bytes), and a zero result from stepperMove is reported as
        // queue full; on missing data no bytes are consumed, so the loop reads the leftover bytes
        // as further command bytes.
        if (linelen < 4)
            missing_data();
        else if(0 == stepperMove(motor, (byte) 15, forward, parseDoubleByte(), parseDoubleByte()))
            queue_full();
        else
            binaryOut(ARG_OK);
    }

    private void jog() {
        // Five 16-bit values and one 32-bit value make 14 bytes; Java evaluates call arguments
        // left to right, so they are read in the order the call lists them.
        if (linelen < 14)
            missing_data();
        else if(0 == stepperJog(motor, parseDoubleByte(), parseDoubleByte(), parseDoubleByte(), forward, parseDoubleByte(), parseDoubleByte(), parseQuadByte()))
            queue_full();
        else
            binaryOut(ARG_OK);
    }

    /**
     * Decodes the request in linebuffer, writes the response into the given rbuffer and returns
     * the response length in bytes; a header without its high bit or a bad checksum throws
     * IllegalArgumentException.
     */
    int processMessage(byte[] linebuffer, byte[] rbuffer) {
        this.linebuffer = linebuffer;
        this.rbuffer = rbuffer;
        lptr = 1;
        rlen = 1;

        // The first byte must have its high bit set; its low 7 bits hold the length field.
        if (linebuffer.length < 1 || (linebuffer[0] & 0xff) < 0x80)
            throw new IllegalArgumentException("Bad line");
        
        this.linelen = (byte) (linebuffer[0] & 0x7f);

        // Length fields of 32 or more are rejected before any payload byte is read.
        if (this.linelen >= MAX_LINE_LEN)
            throw new IllegalArgumentException("Bad checksum");

        // From here linelen is the payload size: for a header 0x83 the payload is bytes 1 and 2
        // and the checksum is byte 3.
        linelen--;
        // checksum is seeded with 0x55 and follows the payload
        byte checksum = (byte) 0x55;
        int i = 0;
        // The sum wraps at 8 bits; when the loop ends, i indexes the checksum byte.
        for (i = 1; i <= linelen; i++)
            checksum += this.linebuffer[i];

        if (this.linebuffer[i] != checksum)
            throw new IllegalArgumentException("Bad checksum");

        // The post-decrement charges one byte for each command byte; argument bytes are charged by
        // the parse helpers.
        while(linelen-- != 0) {
            motor = this.linebuffer[lptr++];
            // The arithmetic shift sign-extends, so the mask keeps only bits 3 to 7: command byte
            // 0x88 gives command 0x11 and motor 0.
            cmd = (byte)((motor >>3) & 0x1F);
            motor &= 0x7;
            switch(cmd) {
            case CMD_MOVE_REVERSE:
                forward = 0;
                move();
                break;
            case CMD_MOVE_FORWARD:
                forward = 1;
                move();
                break;
            case CMD_JOG_REVERSE:
                forward = 0;
                jog();
                break;
            case CMD_JOG_FORWARD:
                forward = 1;
                jog();
                break;
            // The four ramp commands only set forward and rampup and add nothing to the response.
            case CMD_RAMP_UP_REVERSE:
                forward = 0;
                rampup = 1;
                break;
            case CMD_RAMP_UP_FORWARD:
                forward = 1;
                rampup = 1;
                break;
            case CMD_RAMP_DOWN_REVERSE:
                forward = 0;
                rampup = 0;
                break;
            case CMD_RAMP_DOWN_FORWARD:
                forward = 1;
                rampup = 0;
                break;
            case CMD_RESET_QUEUE:
                binaryOut(ARG_OK);
                stepperAbort(motor);
                break;
            case CMD_ENABLE_QUEUE:
                binaryOut(ARG_OK);
                stepperGo(motor);
                break;
            case CMD_QUEUE_STATE:
                binaryOut(ARG_OK);
                binaryOut(stepperGetState(motor));
                binaryOut(stepperQueueSize(motor));
                binaryOut(stepperQueueCapacity(motor));
                break;
            case CMD_MOTOR_STATE:
                binaryOut(ARG_OK);
                binaryOut(stepperGetState(motor));
                break;
            case CMD_SET_MODE:
                // Needs five one-byte mode arguments.
                if (linelen < 5)
                    missing_data();
                else {
                    stepperSetMode(motor, parseByte(), parseByte(), parseByte(), parseByte(), parseByte());
                    binaryOut(ARG_OK);
                }
                break;
            case CMD_SEEK_HOME:
                if (linelen < 10)
                    missing_data();
                else if(0 == stepperSeekHome(motor, parseDoubleByte(), parseDoubleByte(), parseDoubleByte(), parseQuadByte()))
                    queue_full();
                else
                    binaryOut(ARG_OK);
                break;
            case CMD_CTRL_JOG:
                if (linelen < 2)
                    missing_data();
                else {
                    stepperSetJogFlag(motor, parseDoubleByte());
                    binaryOut(ARG_OK);
                }
                break;
            case CMD_SET_POS:
                binaryOut(ARG_OK);
                if (linelen < 4)
                    missing_data();
                else {
                    // The first byte is sign-extended, but those extra bits are shifted out,
                    // leaving a big-endian 32-bit value: FF FF FF FE gives -2.
                    position = parseByte();
                    position = (position << 8) | (0xff & parseByte());
                    position = (position << 8) | (0xff & parseByte());
                    position = (position << 8) | (0xff & parseByte());
                    stepperSetPosition(motor, position);
                }
                break;
            case CMD_GET_POS:
                position = stepperGetPosition(motor);
                binaryOut(ARG_OK);
                // Position is sent big-endian, high byte first, matching how SET_POS reads it.
                binaryOut((byte) ((position >> 24) & 0xff));
                binaryOut((byte) ((position >> 16) & 0xff));
                binaryOut((byte) ((position >> 8 ) & 0xff));
                binaryOut((byte) ((position >> 0 ) & 0xff));
                break;
            case CMD_GET_VERSION:
                String version = "0.0.0.1";
                binaryOut(ARG_OK);
                // version string padded with zeros to 16 bytes
                for (int k = 0; k < 16; k++)
                    binaryOut((byte) (k < version.length() ? version.charAt(k) : 0));
                break;
            case CMD_ARM_PROBE:
                if (linelen < 4)
                    missing_data();
                else {
                    stepperArmProbe(motor, parseDoubleByte(), parseDoubleByte());
                    binaryOut(ARG_OK);
                }
                break;
            case CMD_GET_PROBE_POS:
                position = stepperGetProbePosition(motor);
                binaryOut(ARG_OK);
                binaryOut((byte) ((position >> 24) & 0xff));
                binaryOut((byte) ((position >> 16) & 0xff));
                binaryOut((byte) ((position >> 8 ) & 0xff));
                binaryOut((byte) ((position >> 0 ) & 0xff));
                break;
            case CMD_CONFIG_PROBE:
                if (linelen < 2)
                    missing_data();
                else {
                    stepperConfigProbe(parseByte(), parseByte());
                    binaryOut(ARG_OK);
                }
                break;
            case CMD_SET_OUTPUT:
                if (linelen < 2)
                    missing_data();
                else { 
                    // arguments are consumed but outputs are not simulated
                    parseByte();
                    parseByte();
                    binaryOut(ARG_OK);
                }
                break;
            case CMD_GET_INPUT:
                if (linelen < 1)
                    missing_data();
                else {
                    // inputs are not simulated and always read as 0
                    parseByte();
                    binaryOut(ARG_OK);
                    binaryOut((byte) 0);
                }
                break;
            // Unknown commands answer with the error code followed by the command number.
            default:
                binaryOut(ARG_BAD_COMMAND);
                binaryOut(cmd);
                break;
            }
        }
        byte chk = (byte) 0x55;
        // Length field is rlen + 1 with the high bit set: with one data byte rlen is 2, so the
        // header is 0x83, counting header, data byte and checksum.
        rbuffer[0] = (byte) ((rlen + 1) | 0x80);
        i = 1;
        // Sums the rlen - 1 data bytes from index 1, leaving i at the checksum slot.
        while(--rlen != 0)
            chk += rbuffer[i++];

        rbuffer[i++] = chk;
        // i is now the whole response length, header and checksum included.
        return i;
    }

}
