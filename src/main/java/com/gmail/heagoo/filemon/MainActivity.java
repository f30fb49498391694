/*
 * Main screen that starts and stops the file monitor service and shows the operations it reports
 * in a table. Starting the monitor launches FilemonService and binds to it; MainServiceConnection
 * stores the service, and MainHandler loads its kept records, feeds them into the table in batches
 * and polls dequeue every 100 ms while the screen is in front. The table holds at most 300 rows:
 * past that, the oldest row and its separator are moved to the end and refilled rather than
 * rebuilt. Header cells are padded with background-coloured text so the separate header table and
 * the data table keep matching column widths. Records are saved in the instance state and restored
 * through pendingRecords when the service is not running.
 */
package com.gmail.heagoo.filemon;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.gmail.heagoo.filemon.logging.DebugLog;
import com.gmail.heagoo.filemon.logging.RootChecker;
import com.gmail.heagoo.filemon.types.FileOperation;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MainActivity extends ActionBarActivity {

	private View progressLayout;

	private View tableLayout;

	/** Views for table building */
	private TableLayout dataTable;

	private TableLayout headerTable;

	private TableRow.LayoutParams rowParams;

	/**
	 * Cells of the header row in headerTable; firstRowCells below are those of its copy at the top
	 * of dataTable, and both get the same padded text when a column widens.
	 */
	private TextView[] headerCells = new TextView[4];

	private TextView[] firstRowCells = new TextView[4];

	/**
	 * Longest text seen so far per column, in characters; each starts at its header title's length
	 * (3, 5, 10, 10) and only grows.
	 */
	private int[] columnWidths = new int[] { 3, 5, 10, 10 };

	private String[] headerTitles = new String[] { "NO ", "Time ",
			"Operation ", "File Path " };

	/**
	 * Data rows in the order they appear in dataTable; appendRow takes the first entry as the row
	 * to recycle.
	 */
	private List dataRows = new LinkedList(); // TableRow

	private List separators = new LinkedList(); // View, the line between rows

	// Records currently shown in the table
	private List records = new LinkedList();

	// Cache all records during initialization
	List pendingRecords = new LinkedList();

	/**
	 * Set from isServiceRunning in onCreate, to true by a successful startMonitor, and to false
	 * only when stopService succeeds.
	 */
	boolean serviceRunning;

	/**
	 * Created by startMonitor and dismissed by MainHandler once the monitor thread is running;
	 * while it is not null, MainHandler keeps waiting on message 20.
	 */
	ProcessingDialog progressDialog;

	/**
	 * Set by MainServiceConnection on connect and cleared on disconnect or stop; null means there
	 * is nothing to poll.
	 */
	FilemonService service;

	private ServiceConnection serviceConnection = new MainServiceConnection(
			this);

	Handler handler = new MainHandler(this);

	/**
	 * True from onCreate until the first onResume, so onResume can tell a fresh start, where
	 * binding loads the records, from a return to the screen.
	 */
	private boolean newlyCreated;

	/** Build a header title: "NO ","Time ","Operation ","File Path " */
	private SpannableString buildPaddedTitle(int column, int width) {
		// Example: column 1 with width 8 gives "Time AAA", so the header is as many characters
		// wide as the longest text.
		StringBuffer buffer = new StringBuffer();
		// A width no larger than the title length adds no padding.
		String rawTitle = headerTitles[column];
		buffer.append(rawTitle);
		// Pad the title up to the column width
		for (int i = rawTitle.length(); i < width; i++) {
			buffer.append("A");
		}
		SpannableString spannable = new SpannableString(buffer.toString());
		// The padding takes the header background colour
		spannable.setSpan(new ForegroundColorSpan(0xFF3083BC),
				rawTitle.length(), spannable.length(), 0);
		return spannable;
	}

	/** Add one record to the end of the table */
	final void addRecord(FileOperation op) {
		boolean removeOne = false;
		records.add(op);
		// The 300 cap matches MAX_SAVED_RECORDS and the 300 records MainHandler keeps from
		// getRecords; for example, the 301st record drops record 0 and reuses the top row instead
		// of adding a 301st row.
		if (records.size() > 300) {
			records.remove(0);
			removeOne = true;
		}
		if (removeOne) {
			appendRow(op);
		} else {
			addRowToTable(op);
		}
	}

	private void disableMenuKey() {
		/**
		 * Pretend there is no hardware menu key, so the action bar shows the
		 * overflow menu
		 */
		try {
			// Writes a private static field of ViewConfiguration by reflection; any failure, such
			// as the field not existing, is ignored and the menu keeps the system's behaviour.
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
		}
	}

	/** Find and initialize View objects */
	private void initViews() {
		progressLayout = findViewById(R.id.progress_layout);
		tableLayout = findViewById(R.id.table_layout);

		dataTable = (TableLayout) findViewById(R.id.dataTable);
		headerTable = (TableLayout) findViewById(R.id.headerTable);

		// Every cell in both tables shares these parameters, with an 8 pixel left margin;
		// createHeaderRow needs them set first.
		rowParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		rowParams.setMargins(8, 0, 0, 0);

		TableRow h1 = createHeaderRow(headerCells);
		headerTable.addView(h1);
		// Add another header row as a placehold
		TableRow h2 = createHeaderRow(firstRowCells);
		// The copy sits at child 0 of dataTable, so data rows start at child 1, as clearRecords
		// and appendRow assume; its cells widen with the real header so the columns of both tables
		// line up.
		dataTable.addView(h2);
	}

	/** Exit the application */
	final void exitApp() {
		// Stops and unbinds the monitor first when it is running, then kills this app's own
		// process instead of only finishing the activity.
		if (this.serviceRunning)
			stopMonitor();
		// Exit application
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private void startMonitor() {
		Intent intent = new Intent(this, FilemonService.class);

		// Show processing dialog
		progressDialog = new ProcessingDialog(this);
		progressDialog.show();

		// startService returns null when the service component cannot be found; otherwise the old
		// records are cleared, binding begins, and the dialog is left for MainHandler to dismiss.
		if (startService(intent) != null) {
			serviceRunning = true;
			// Clear previous records
			clearRecords();
			bindMonitorService();
		} else {
			Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void clearRecords() {
		records.clear();
		// Keeps child 0, the header copy, and removes every row and separator after it.
		while (dataTable.getChildCount() > 1) {
			dataTable.removeViewAt(1);
		}
	}

	private void stopMonitor() {
		if (service != null) {
			// Asks the monitor thread to stop the native monitor before the binding is dropped.
			service.stopMonitor();
		}
		// Ends the 100 ms poll loop so it does not run on after service is cleared.
		handler.removeMessages(0);
		unbindMonitorService();
		service = null;
		boolean isStopped = stopService(new Intent(this, FilemonService.class));
		// If stopService reports nothing was stopped, serviceRunning stays true.
		if (isStopped) {
			serviceRunning = false;
		}
		DebugLog.log("stopService=" + isStopped);
	}

	/** Is our monitor service running ? */
	private boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Checks the system's list of running services by class name, so it also finds a service
		// started before this screen was created.
		for (RunningServiceInfo serviceInfo : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (FilemonService.class.getName().equals(
					serviceInfo.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param column
	 *            Build header texts like "NO ","Time ","Operation ", and
	 *            "File Path "
	 */
	protected TableRow createHeaderRow(TextView[] column) {
		// Fills the given four-element array with the new cells so the caller keeps references for
		// later padding.
		TableRow tr = new TableRow(this);
		tr.setBackgroundColor(0xFF3083BC);

		/** NO. */
		column[0] = new TextView(this);
		column[0].setText(headerTitles[0]);
		column[0].setTextColor(Color.WHITE);
		column[0].setBackgroundColor(0xFF3083BC);
		tr.addView(column[0], rowParams);

		/** Time */
		column[1] = new TextView(this);
		column[1].setText(headerTitles[1]);
		column[1].setTextColor(Color.WHITE);
		column[1].setBackgroundColor(0xFF3083BC);
		tr.addView(column[1], rowParams);

		/** Operation */
		column[2] = new TextView(this);
		column[2].setText(headerTitles[2]);
		column[2].setTextColor(Color.WHITE);
		column[2].setBackgroundColor(0xFF3083BC);
		tr.addView(column[2], rowParams);

		/** File Path */
		column[3] = new TextView(this);
		column[3].setText(headerTitles[3]);
		column[3].setTextColor(Color.WHITE);
		column[3].setBackgroundColor(0xFF3083BC);
		tr.addView(column[3], rowParams);

		return tr;
	}

	void bindMonitorService() {
		Intent intent = new Intent(MainActivity.this, FilemonService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
		// MainServiceConnection.onServiceConnected.
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Append the record to the end of the table. And, remove first row,
	 * reusing its views.
	 */
	protected void appendRow(FileOperation op) {
		// First delete the first row
		dataTable.removeViewAt(1);

		// Used only once the table is full: the first row's views are refilled with the new record
		// instead of new views being created.
		TableRow tr = (TableRow) dataRows.remove(0);
		String[] texts = new String[4];

		TextView t1 = (TextView) tr.getChildAt(0);
		texts[0] = "" + op.id;
		t1.setText(texts[0]);

		TextView t2 = (TextView) tr.getChildAt(1);
		texts[1] = op.getTime();
		t2.setText(texts[1]);

		TextView t3 = (TextView) tr.getChildAt(2);
		texts[2] = op.getOperation();
		t3.setText(texts[2]);

		TextView t4 = (TextView) tr.getChildAt(3);
		texts[3] = op.filePath;
		t4.setText(texts[3]);

		// A column widens when this record's text is longer than any before, padding the header
		// and its copy to the new length; for example, a 40-character path sets column 3 to 40.
		for (int i = 0; i < texts.length; ++i) {
			if (texts[i].length() > columnWidths[i]) {
				int currWidth = texts[i].length();
				SpannableString spanText = buildPaddedTitle(i, currWidth);
				headerCells[i].setText(spanText, BufferType.SPANNABLE);
				firstRowCells[i].setText(spanText, BufferType.SPANNABLE);
				columnWidths[i] = currWidth;
			}
		}

		if (op.id == -1) {
			tr.setBackgroundColor(0xFFBEDEF7); // Light blue
		} else {
			// A recycled row may still have the light blue background of an earlier record, so
			// white is set explicitly.
			tr.setBackgroundColor(Color.WHITE);
		}

		dataTable.addView(tr);
		dataRows.add(tr);

		// Then delete the first separator
		dataTable.removeViewAt(1);

		// Move the first separator to the end
		View separator = (View) separators.remove(0);
		// Removing the first row made the first separator child 1; moving it to the end keeps rows
		// and separators alternating.
		dataTable.addView(separator);
		separators.add(separator);
	}

	/** Show the table (true) or the progress view (false) */
	protected void showTable(boolean show) {
		if (show) {
			tableLayout.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.INVISIBLE);
		} else {
			progressLayout.setVisibility(View.VISIBLE);
			tableLayout.setVisibility(View.INVISIBLE);
		}
	}

	void unbindMonitorService() {
		// Pairs with bindMonitorService; both must use the same connection object.
		unbindService(serviceConnection);
	}

	/** Add a row to file operation table */
	protected void addRowToTable(FileOperation op) {
		// Builds a new row of four black text cells plus a one-pixel grey separator, so each
		// record takes two children of dataTable.
		TableRow tr = new TableRow(this);
		String[] texts = new String[4];

		TextView t1 = new TextView(this);
		texts[0] = "" + op.id;
		t1.setText(texts[0]);
		t1.setTextColor(Color.BLACK);

		TextView t2 = new TextView(this);
		texts[1] = op.getTime();
		t2.setText(texts[1]);
		t2.setTextColor(Color.BLACK);

		TextView t3 = new TextView(this);
		texts[2] = op.getOperation();
		t3.setText(texts[2]);
		t3.setTextColor(Color.BLACK);

		TextView t4 = new TextView(this);
		texts[3] = op.filePath;
		t4.setText(texts[3]);
		t4.setTextColor(Color.BLACK);

		for (int i = 0; i < texts.length; ++i) {
			if (texts[i].length() > columnWidths[i]) {
				int currWidth = texts[i].length();
				SpannableString spanText = buildPaddedTitle(i, currWidth);
				headerCells[i].setText(spanText, BufferType.SPANNABLE);
				firstRowCells[i].setText(spanText, BufferType.SPANNABLE);
				columnWidths[i] = currWidth;
			}
		}

		tr.addView(t1, rowParams);
		tr.addView(t2, rowParams);
		tr.addView(t3, rowParams);
		tr.addView(t4, rowParams);

		if (op.id == -1) {
			tr.setBackgroundColor(0xFFBEDEF7); // Light blue
		}

		// Add row
		dataTable.addView(tr);
		dataRows.add(tr);

		// Add separator
		View separator = new View(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 1);
		separator.setLayoutParams(params);
		separator.setBackgroundColor(Color.LTGRAY);
		dataTable.addView(separator);
		separators.add(separator);
	}

	protected void pollOperations() {
		// Drains everything queued in the service since the last poll; MainHandler calls this
		// every 100 ms.
		if (service != null) {
			FileOperation operation = service.dequeue();
			while (operation != null) {
				addRecord(operation);
				// Try another
				operation = service.dequeue();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Request code 100 is the one used to start AppLaunchActivity, whose result carries the
		// AppName and PackageName extras.
		if (requestCode == 100) {
			switch (resultCode) {
			case RESULT_OK: {
				Bundle appBundle = data.getExtras();
				String appName = appBundle.getString("AppName");
				String packageName = appBundle.getString("PackageName");
				// Add a file operation record
				FileOperation op = new FileOperation(appName, packageName);
				// The record is added before the app is started, so it sits above the operations
				// that follow.
				addRecord(op);
				// launch app
				PackageManager pm = getPackageManager();
				startActivity(pm.getLaunchIntentForPackage(packageName));
			}
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		disableMenuKey();
		newlyCreated = true;

		DebugLog.log("onCreate called");
		initViews();

		// If the service outlived an earlier screen, show progress and bind; on connect,
		// MainHandler loads the records the service kept.
		serviceRunning = isServiceRunning();
		if (serviceRunning) {
			DebugLog.log("Service already running");
			showTable(false);
			bindMonitorService();
		} else {
			// Restore previous records
			if (savedInstanceState != null) {
				showTable(false);

				// Saved keys run record0, record1 and so on without gaps, so the first missing key
				// ends the restore; the records wait in pendingRecords until onResume shows them.
				int key = 0;
				while (key < MAX_SAVED_RECORDS) {
					String record = savedInstanceState.getString("record" + key);
					if (record == null)
						break;
					FileOperation op = FileOperation.fromString(record);
					pendingRecords.add(op);
					++key;
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		DebugLog.log("onCreateOptionsMenu");
		// Check wether the root permission is OK.
		RootChecker rootChecker = new RootChecker();
		// The no-root menu is used when the device is not rooted; in either menu, item 0 is taken
		// to be the start/stop item.
		if (!rootChecker.isRooted()) {
			getMenuInflater().inflate(R.menu.main_noroot, menu);
		} else {
			getMenuInflater().inflate(R.menu.main, menu);
		}

		if (serviceRunning) {
			MenuItem startItem = menu.getItem(0);
			startItem.setIcon(R.drawable.stop);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		DebugLog.log("onDestroy called.");
		// A binding made in onCreate or startMonitor ends with this screen; the service keeps running.
		if (serviceRunning)
			unbindMonitorService();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Process Monitor Service
		if (id == R.id.action_start) {
			// Asks the system, not the serviceRunning flag, whether to start or stop.
			if (!isServiceRunning()) {
				startMonitor();
				item.setIcon(R.drawable.stop);
			} else {
				stopMonitor();
				item.setIcon(R.drawable.start);
			}
		} else if (id == R.id.action_show_opened_files) {
			// Open files
			new OpenedFilesDialog(this).show();
			return super.onOptionsItemSelected(item);
		} else if (id == R.id.action_apps) {
			// Show installed apps
			Intent intent = new Intent(this, AppLaunchActivity.class);
			// onActivityResult handles this request code, 100.
			startActivityForResult(intent, 100);
		} else if (id == R.id.action_help) {
			// Show help activity
			startActivity(new Intent(this, HelpActivity.class));
		} else if (id == R.id.action_exit) {
			// Exit app
			if (this.serviceRunning) {
				// Confirmation is asked only while the monitor runs; its positive button calls
				// exitApp through ExitClickListener.
				new AlertDialog.Builder(this)
						.setMessage(
								"Monitor is running. Are you sure to stop it and exit?")
						.setPositiveButton("Sure", new ExitClickListener(this))
						.setNegativeButton("Cancel", null).show();
			} else {
				exitApp();
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		DebugLog.log("onPause called.");
		// Stops polling while the screen is not in front; onResume restarts it through message 11
		// or 10.
		handler.removeMessages(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugLog.log("onResume called.");
		if (serviceRunning) {
			DebugLog.log("Service is running");
			// On return to the screen with a bound service, message 11 gathers what was queued
			// while paused; on a fresh create, the connection's message 12 loads the records
			// instead.
			if ((!newlyCreated) && (service != null)) {
				DebugLog.log("!newlyCreated && service != null");
				// Clean records and UI, fetch saved records
				showTable(false);
				// Add all new records
				handler.sendEmptyMessage(11);
			}
		} else {
			// Without a service, message 10 shows any records restored in onCreate and then
			// reveals the table.
			DebugLog.log("Service is not running");
			// Show cached pending records
			handler.sendEmptyMessage(10);
		}
		newlyCreated = false;
	}

	/**
	 * Upper bound on the keys onCreate reads back; records never holds more than 300, so
	 * onSaveInstanceState writes no more than that.
	 */
	private static final int MAX_SAVED_RECORDS = 300;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		DebugLog.log("onSaveInstanceState called");
		int count = 0;
		// Each record is stored in its toString form, oldest first, and FileOperation.fromString
		// turns it back in onCreate.
		for (Iterator it = records.iterator(); it.hasNext();) {
			FileOperation op = (FileOperation) it.next();
			outState.putString("record" + count, op.toString());
			count++;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		DebugLog.log("onStart called.");
	}

	@Override
	protected void onStop() {
		super.onStop();
		DebugLog.log("onStop called.");
	}
}
