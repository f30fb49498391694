/*
 * Holds one file-system event, or an app-launch marker, as an id, a time of day, an inotify-style
 * opcode and a path, and turns it into display text. toString and fromString make a
 * comma-separated round trip. fromString splits at only the first three commas, so commas inside
 * the path survive. getOperation and getTime build the shown labels from opCode and time.
 */
package com.gmail.heagoo.filemon.types;

import android.os.FileObserver;

import com.gmail.heagoo.filemon.logging.DebugLog;

import java.util.TimeZone;

public class FileOperation
{
	// inotify flag set when the event concerns a directory
	private static final int IN_ISDIR = 0x40000000;

	// inotify event: the file system was unmounted
	private static final int IN_UNMOUNT = 8192;

	public FileOperation()
	{		
	}

	public FileOperation(int id, int time, int opCode, String filePath)
	{
		this.id = id;
		this.time = time;
		this.opCode = opCode;
		this.filePath = filePath;
	}

	public FileOperation(String title, String text)
	{
		id = -1;
		// The raw offset leaves out daylight saving, so the stored time is local standard time.
		int offset = TimeZone.getDefault().getRawOffset() / 1000;
		// Gives seconds since local midnight, from 0 to 86399; for example, 07:30 UTC with a +3600
		// offset gives 30600, which is 08:30.
		time = (int)((System.currentTimeMillis() / 1000 + offset + 86400) % 86400);
		opCode = -1;
		filePath = title + " (" + text + ")";
	}

	public static FileOperation fromString(String text)
	{
		int i = 0, n;
		
		// A missing comma makes indexOf return -1, and substring then throws; a non-numeric field
		// makes valueOf throw NumberFormatException.
		n = text.indexOf(',', i);
		int id = Integer.valueOf(text.substring(i, n));
		i = n + 1;
		
		n = text.indexOf(',', i);
		int time = Integer.valueOf(text.substring(i, n));
		i = n + 1;
		
		n = text.indexOf(',', i);
		int opCode = Integer.valueOf(text.substring(i, n));
		i = n + 1;
		
		String filePath = text.substring(i);
		
		return new FileOperation(id, time, opCode, filePath);
	}
	
	public void dump()
	{
		DebugLog.log(String.format("id=%d, time=%d, opCode=%d, %s", id, time, opCode, filePath));
	}
	
	/**
	 * Compares opcode, time and path but not id, so the same event stored under different ids
	 * still matches.
	 */
	public boolean equals(FileOperation other)
	{
		if (other == null)
			return false;
		
		return (this.opCode == other.opCode) && 
				(this.time == other.time) && 
				this.filePath.equals(other.filePath);
	}

	public int getId()
	{
		return id;
	}

	public String getOperation()
	{
		String ret;
		// -1 comes only from the title/text constructor.
		if (opCode == -1) {
			return "App Launched";
		}
		
		// The directory bit lies outside the low 16 bits that the switch reads, so it is tested
		// first; for example, 0x40000100 (CREATE on a directory) gives "Dir Created".
		boolean isDir = ((opCode & IN_ISDIR) != 0);
		switch (opCode & 0xFFFF)
		{
		case FileObserver.ACCESS:
			ret = "File Accessed";
			break;
		case FileObserver.ATTRIB:
			ret = "Metadata Changed";
			break;
		case FileObserver.CLOSE_NOWRITE:
		case FileObserver.CLOSE_WRITE:
			ret = isDir ? "Dir Closed" : "File Closed";
			break;
		case FileObserver.CREATE:
			ret = isDir ? "Dir Created" : "File Created";
			break;
		case FileObserver.DELETE:
		case FileObserver.DELETE_SELF:
			ret = isDir ? "Dir Deleted" : "File Deleted";
			break;
		case FileObserver.MODIFY:
			ret = "File Modified";
			break;
		case FileObserver.OPEN:
			ret = isDir ? "Dir Opened" : "File Opened";
			break;
		case FileObserver.MOVED_FROM:
			ret = "File Moved Out";
			break;
		case FileObserver.MOVED_TO:
			ret = "File Moved To";
			break;
		case FileObserver.MOVE_SELF:
			ret = "Self Moved";
			break;
		case IN_UNMOUNT:
			ret = "fs unmounted";
			break;
		// Unknown codes, or several event bits set together, give an empty label.
		default:
			ret = "";
			break;
		}
		return ret;
	}

	public String getTime()
	{
		// Since time stays below 86400, the hour is 0 to 23; for example, 30600 gives 08:30:00.
		int hour = time / 3600;
		int minute = (time % 3600) / 60;
		int second = time % 60;
		return String.format("%02d:%02d:%02d", hour, minute, second);
	}
	
	@Override
	public String toString()
	{
		return id + "," + time + "," + opCode + "," + filePath;
	}

	public int	id;

	public int	time;		// in seconds of 24 hours

	public int	opCode;

	public String	filePath;
}
