/*
 * Runs a SuCommand's argument array as a process and collects its standard output line by line.
 */
package com.gmail.heagoo.filemon.logging;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
* Run the specified command and capture its output lines.
*/
class CommandReader {

    public ArrayList run(SuCommand suCommand) {
            ArrayList output = new ArrayList();
            Process process;

            try {
                    // A failure to start the process gives null, while a read or wait failure
                    // still returns the lines read so far, possibly none.
                    process = Runtime.getRuntime().exec(suCommand.command);
            } catch (Exception e) {
                    return null;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                            output.add(line);
                    }
                    // Waiting comes only after stdout reaches end of stream, so the reading loop
                    // is what drains the pipe.
                    process.waitFor();
            } catch (Exception e) {
                    e.printStackTrace();
            } finally {
                    // Closes the process's streams; it has exited unless reading failed.
                    process.destroy();
            }

            return output;
    }
}
