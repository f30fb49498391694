package com.gmail.heagoo.filemon.logging;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class RootShell {
	static String[] suPaths = { 
		"/data/bin/su",
		"/system/bin/su",
		"/system/xbin/su" };

	/**
	 * Starts cmd with the current environment plus the given entries.
	 */
	public static Process exec(String cmd, String[] environment) throws IOException {
        Map<String,String> environmentMap = System.getenv();
        int i = 0;
        // Sized for inherited plus extra entries; for example, 20 variables and 2 extras give 22
        // "KEY=VALUE" strings.
        String[] environmentArray= new String[environmentMap.size() + (environment != null ? environment.length : 0)];
        for (Map.Entry<String,String> entry : environmentMap.entrySet()) {
            environmentArray[i] = entry.getKey() + '=' + entry.getValue();
            i++;
        }
        if (environment != null) {
            for (String extra : environment) {
                environmentArray[i] = extra;
                i++;
            }
        }
        return Runtime.getRuntime().exec(cmd, environmentArray);
    }
	
	/**
	 * Returns the last path in suPaths that exists, or plain "su" if none does.
	 */
	static String findSuPath() {
		String suPath = "su";
		for (String path : suPaths) {
			if (!new File(path).exists()) {
				path = suPath;
			}
			suPath = path;
		}

		log("su path: " + suPath);
		return suPath;
	}

	static String readStream(InputStream s) throws IOException {
		char[] buffer = new char[8192];
		StringBuilder result = new StringBuilder();
		Reader r = new InputStreamReader(s, "UTF-8");
		int n = 0;
		// read returns -1 only at end of stream; a zero-length read keeps looping.
		do {
			n = r.read(buffer, 0, buffer.length);
			if (n > 0)
				result.append(buffer, 0, n);
		} while (n >= 0);
		r.close();
		return result.toString();
	}

	/**
	 * Reads the stream to its end on a thread of its own, so that a child writing more than a
	 * pipe holds is not blocked while runCommand waits for it to exit.
	 */
	static FutureTask<String> readInBackground(final InputStream s) {
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
			@Override
			public String call() throws IOException {
				return readStream(s);
			}
		});
		new Thread(task).start();
		return task;
	}

	private static void log(String msg) {
	}

	/**
	 * Detects if a process is running.
	 * 
	 * @return True if the process is still running. False if the process has
	 *         returned.
	 */
	public static boolean isRunning(Process process) {
		boolean running = true;
		try {
			// exitValue throws IllegalThreadStateException while the process is still running.
			process.exitValue();
			running = false;
		} catch (IllegalThreadStateException e) {
		}

		return running;
	}

	public String output;
	public String errorOutput;

	/**
	 * Runs the command through su and keeps its stdout and stderr. Returns
	 * false on a failure or a non-zero exit value, true otherwise (also when
	 * the timeout expires).
	 */
	public boolean runCommand(String command, String[] environment, Integer timeout) {
		Process process = null;
		DataOutputStream os = null;
		try {
			log(String.format("Running '%s' as root", command));
			process = exec(findSuPath(), environment);
			os = new DataOutputStream(process.getOutputStream());
			// The status line follows the command's own output on stdout, and "exit" ends the su
			// shell so the process can finish.
			os.writeBytes(command + "\n");
			os.writeBytes("echo \"rc:\" $?\n");
			os.writeBytes("exit\n");
			os.flush();
			FutureTask<String> stdout = readInBackground(process.getInputStream());
			FutureTask<String> stderr = readInBackground(process.getErrorStream());
			
			if (timeout != null) {
				long timeoutTs = System.currentTimeMillis() + timeout;
				// Polls without sleeping until the process exits or the timeout passes. On
				// timeout, output and errorOutput are left unset.
				do {
					if (!isRunning(process)) {
						break;
					}
					if (System.currentTimeMillis() > timeoutTs) {
						log("Process doesn't seem to stop on it's own, assuming it's hanging");
						return true;
					}
				} while (true);
			} else {
				process.waitFor();
			}

			// Both streams are read while the process runs and kept once it has exited.
			this.output = stdout.get();
			this.errorOutput = stderr.get();
			log("Process returned with " + process.exitValue());
			log("Process stdout was: " + this.output + "; stderr: "
					+ this.errorOutput);
			// This is su's exit value; the command's own status is in output after "rc:".
			if (0 != process.exitValue()) {
				return false;
			}

		} catch (FileNotFoundException e) {
			log("Failed to run command: " + e.getMessage());
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			log("Failed to run command: " + e.getMessage());
			e.printStackTrace();
			return false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			log("Failed to run command: " + e.getMessage());
			return false;
		} catch (ExecutionException e) {
			log("Failed to run command: " + e.getMessage());
			e.printStackTrace();
			return false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					// A failure to close the stream surfaces as an unchecked exception, replacing
					// any return value.
					throw new RuntimeException(e);
				}
			}

			if (process != null) {
				try {
					// Only a process still running here, as after a timeout, is destroyed.
					process.exitValue();
				} catch (IllegalThreadStateException e) {
					process.destroy();
				}
			}
		}

		return true;
	}

}
