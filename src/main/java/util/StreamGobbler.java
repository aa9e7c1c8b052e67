package util;

import cms.Const;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

//class to process the output from a subprocess
//it writes the output from the subprocess to a writer
public class StreamGobbler extends Thread {
    InputStream is;
    PrintWriter out;
    int maxOutputLimit;

    public StreamGobbler(InputStream is, PrintWriter out,
            int maxOutputLimit) {
        this.is = is;
        this.out = out;
        this.maxOutputLimit = maxOutputLimit;
    }

    public void run() {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            int bytesWritten = 0;
            // keep reading past the limit so the subprocess is never blocked on a full pipe
            while ((line = br.readLine()) != null) {
                // Checked before printing, so one long line can push the total past the limit;
                // once reached, later lines are still read but dropped.
                if (bytesWritten < maxOutputLimit) {
                    out.println(line);
                    // Counts characters, not bytes, and leaves out line separators.
                    bytesWritten += line.length();
                }
            }
        } catch (IOException ioe) {
            if (Const.DEBUG)
                System.err
                        .println("StreamGobbler: Unexpected I/O error processing subprocess output: "
                                + ioe);
        } finally {
            // Runs on success and on error, so lines printed before a failure still reach the
            // writer, which stays open.
            out.flush();
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }
}
