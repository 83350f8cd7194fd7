/*
 * Reads text lines from debuglog.txt in the working directory and prints decoded per-channel
 * summaries for four channels. main parses a fixed-column layout: a hex timestamp, a frame tag,
 * and two hex blocks of 64 bytes each (command and queue). For each line it prints command
 * nibbles, zero-set flags, queue sizes, flag masks and step counters, and skips lines whose output
 * matches the previous line. mainx handles a space-separated layout instead. It feeds each
 * channel's fields through parse, which overwrites the static arrays at that channel's index, and
 * then prints queue sizes and busy and ready bits.
 */
package brivatro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class DebugLogViewer {
    static int cmd[] = new int[4];
    static int group[] = new int[4];
    static int enable[] = new int[4];
    static int queue[] = new int[4];
    static int move[] = new int[4];
    static int speed[] = new int[4];
    static int position[] = new int[4];

    static int busy[] = new int[4];
    static int ready[] = new int[4];

    /**
     * Both strings need at least 16 hex digits, decoded as 8 bytes each; results go to index i of
     * the static arrays.
     */
    public static void parse(int i, String command, String status, int anbusy, int anready) {
        byte cm[] = new byte[8];
        byte ms[] = new byte[8];
        for (int j = 0; j < 8; j++) {
            cm[j] = (byte)Integer.parseInt(command.substring(2 * j, 2 * j + 2), 16);
            ms[j] = (byte)Integer.parseInt(status.substring(2 * j, 2 * j + 2), 16);
        }
        cmd[i] = cm[0];
        // The low nibble of byte 1 is the group and the high nibble is enable; for 0x3A, group is
        // 10 and enable is 3. The mask removes sign extension.
        group[i] = ((int)cm[1]) & 0xf;
        enable[i] = ((int)cm[1] >> 4) & 0xf;
        queue[i] = ((int)ms[4]) & 0xf;
        move[i] = (cm[2] & 0xff) | ((cm[3] & 0xff) << 8);
        // Bytes 2 and 3 form a little-endian signed 16-bit move, so bytes 0x38 0xFF give 0xFF38,
        // which is -200. Speed from bytes 4 and 5 stays unsigned.
        move[i] = (short)move[i];
        speed[i] = (cm[4] & 0xff) | ((cm[5] & 0xff) << 8);
        // The position is a little-endian 32-bit value from status bytes 0 to 3, wrapping into
        // negative ints above 0x7FFFFFFF.
        position[i] = (ms[0] & 0xff) | ((ms[1] & 0xff) << 8) | ((ms[2] & 0xff) << 16) | ((ms[3] & 0xff) << 24);
        
        // Callers pass a masked bit such as 4, so it is reduced to 0 or 1.
        busy[i] = (anbusy != 0) ? 1 : 0; 
        ready[i] = (anready != 0) ? 1 : 0;
    }
    
    public static void mainx(String[] args) {
        String row;
        File file = new File("debuglog.txt");
        int count = 0;
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {

            while ((row = br.readLine()) != null) {
                String part[] = row.split(" ");
                // status register: busy bits in byte 2, ready bits in byte 1
                long statusreg = Long.parseLong(part[19], 16);
                int busy = (int)(statusreg >> 16) & 0xff;
                int ready = (int)(statusreg >> 8) & 0xff;
                // Channel n reads command field 1+n and status field 12+n and uses bit n of busy
                // and ready; busy 0x05 marks channels 0 and 2.
                parse(0, part[1], part[12], busy & 1, ready & 1);
                parse(1, part[2], part[13], busy & 2, ready & 2);
                parse(2, part[3], part[14], busy & 4, ready & 4);
                parse(3, part[4], part[15], busy & 8, ready & 8);
                System.out.printf("qsize= %d %d %d %d ",queue[0],queue[1],queue[2],queue[3]);
                System.out.printf("busy= %d %d %d %d ",DebugLogViewer.busy[0],DebugLogViewer.busy[1],DebugLogViewer.busy[2],DebugLogViewer.busy[3]);
                System.out.printf("ready= %d %d %d %d ",DebugLogViewer.ready[0],DebugLogViewer.ready[1],DebugLogViewer.ready[2],DebugLogViewer.ready[3]);

                System.out.println();
            }
        } catch (Exception e) {
            // The try-with-resources closes the reader, and any parse error ends the whole run.
            e.printStackTrace();
        }

    }
    
    static String mask(int b, String onStr, String offStr) {
        // Bit 0 comes first, so b = 0x5 with "u" and "-" gives "u-u-".
        return (((b & 1) != 0) ? onStr : offStr) +(((b & 2) != 0) ? onStr : offStr) + (((b & 4) != 0) ? onStr : offStr) + (((b & 8) != 0) ? onStr : offStr);
    }

    public static void main(String[] args) {
        FileReader fr;
        BufferedReader br;
        String row;
        File file = new File("debuglog.txt");
        int count = 0;
        try {
            System.out.println(file.length());
            fr = new FileReader(file);
            br = new BufferedReader(fr);
            String lastLine = null;
            while ((row = br.readLine()) != null) {
                long timestamp = Long.parseLong(row.substring(0, 16), 16);
                String frame = row.substring(17, 17+2);
                byte command[] = new byte[16 * 4];
                byte queue[] = new byte[16 * 4];
                for (int i = 0; i < 16 * 4; i++) {
                    // The command block covers columns 20 to 147 and the queue block starts at
                    // 149, so each line needs at least 277 characters.
                    command[i] = (byte)Integer.parseInt(row.substring(20 + 2 * i, 20 + 2 * i + 2), 16);
                    queue[i] = (byte)Integer.parseInt(row.substring(149 + 2 * i, 149 + 2 * i + 2), 16);
                }
                boolean zeroset[] = new boolean[4];
                int c[] = new int[4];
                int s[] = new int[4];
                int t[] = new int[4];
                for (int i = 0; i < 4; i++) {
                    // Each channel owns an 8-byte slot. c is the signed command byte, and s and t
                    // are signed little-endian 16-bit values from bytes 2-3 and 4-5.
                    c[i] = command[0+i*8];
                    s[i] = (short)((command[2+i*8] & 0xff)|((command[3+i*8] & 0xff)<<8));
                    t[i] = (short)((command[4+i*8] & 0xff)|((command[5+i*8] & 0xff)<<8));
                    // Z marks command 1 where both 16-bit values are zero.
                    zeroset[i] = (c[i]==1 && s[i]==0 && t[i]==0);
                }
                String line = "";
                line += String.format(" f= %s  ",frame);
                line += String.format(" c= ");
                line += String.format("%01X ",command[0] & 0xf);
                line += String.format("%01X ",command[8] & 0xf);
                line += String.format("%01X ",command[16] & 0xf);
                line += String.format("%01X ",command[24] & 0xf);
                line += String.format(" z= ");
                line += String.format("%1s ",  zeroset[0] ? "Z" : " ");
                line += String.format("%1s ",  zeroset[1] ? "Z" : " ");
                line += String.format("%1s ",  zeroset[2] ? "Z" : " ");
                line += String.format("%1s ",  zeroset[3] ? "Z" : " ");
                line += String.format(" q= ");
                // Queue sizes come from the low nibbles of bytes 4, 12, 20 and 28, shown as two
                // hex digits.
                line += String.format("%02X ",queue[4*1] & 0xf);
                line += String.format("%02X ",queue[4*3] & 0xf);
                line += String.format("%02X ",queue[4*5] & 0xf);
                line += String.format("%02X ",queue[4*7] & 0xf);
                
                line += String.format(" ");
                // The low nibble of byte 60 drives both the u and the e masks; bytes 61 and 62
                // give b and r.
                line += String.format("%4s ",mask(queue[(4 * 15)] & 0xf, "u", "-"));
                line += String.format(" ");                                               
                line += String.format("%4s ",mask(queue[(4 * 15)] & 0xf, "e", "-"));
                line += String.format(" ");                                               
                line += String.format("%4s ",mask(queue[(4 * 15) + 1] & 0xf, "b", "-"));
                line += String.format(" ");                                               
                line += String.format("%4s ",mask(queue[(4 * 15) + 2] & 0xf, "r", "-"));
                
                // Channel k reads unsigned bytes 32+4k, 33+4k and 34+4k for the three step
                // counters.
                line += String.format("steps[0] %d %d %d %d ",queue[32] & 0xff, queue[36] & 0xff, queue[40] & 0xff, queue[44] & 0xff);
                line += String.format("last_steps[0] %d %d %d %d ",queue[33] & 0xff, queue[37] & 0xff, queue[41] & 0xff, queue[45] & 0xff);
                line += String.format("next_steps[0] %d %d %d %d ",queue[34] & 0xff, queue[38] & 0xff, queue[42] & 0xff, queue[46] & 0xff);
                // only print lines that differ from the previous one
                if (line.equals(lastLine))
                    continue;
                // The timestamp is not part of the compared text, so a repeated state at a new
                // timestamp is still skipped.
                lastLine = line;
                System.out.printf("%10d ",timestamp);
                System.out.print(line);
                System.out.println();
            }
        } catch (Exception e) {
            // A short or malformed line stops the loop here, and the lines already printed stay.
            e.printStackTrace();
        }

    }
}
