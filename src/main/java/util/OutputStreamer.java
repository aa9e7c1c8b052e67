/*
 * Writes one byte array to a stream on its own thread, flushes it, then closes the stream even if
 * writing failed; write errors are printed only in debug mode.
 */
package util;

import cms.Const;

import java.io.IOException;
import java.io.OutputStream;

//simple class to write data to an output stream in its own thread
public class OutputStreamer extends Thread {
    OutputStream out;
    byte data[];

    public OutputStreamer(OutputStream out, byte data[]) {
        this.out = out;
        this.data = data;
    }

    public void run() {
        try {
            out.write(data);
            out.flush();
        } catch (IOException ioe) {
            if (Const.DEBUG)
                System.out.println("Not all data could be written:" + ioe);
        } finally {
            try {
                // Closing here runs even after the write threw, and any error while closing is
                // ignored.
                out.close();
            } catch (IOException e) {
            }
        }
    }
}
