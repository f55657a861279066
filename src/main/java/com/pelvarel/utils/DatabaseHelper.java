/*
 * On first open, creates every TableBuilder table whose isSqlTable() is true. On an upgrade, it
 * drops the legacy tables and the current tables, then recreates them. Both open methods return
 * the same writable handle from SQLiteOpenHelper. post() sends background work through a single
 * daemon thread, so tasks run in submission order and never overlap.
 */
package com.pelvarel.utils;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvarel.app.StitcherApp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Opens the "stitcher" database for StitcherDatabase and runs its queued writes, one at a time,
 * on a background thread. Reads and writes share one handle, which stays open: opens nest inside
 * open transactions on the same thread, so release() closes nothing.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
	private static final String TAG = DatabaseHelper.class.getSimpleName();
	private static final String DATABASE_NAME = "stitcher";
	private static final int DATABASE_VERSION = 1;

	/**
	 * With one worker thread, a posted task always starts after every earlier task has finished.
	 */
	private final ExecutorService queue = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		public Thread newThread(Runnable runnable)
		{
			// a daemon, so a queue that has gone idle never keeps the process alive
			Thread thread = new Thread(runnable, TAG);
			thread.setDaemon(true);
			return thread;
		}
	});

	public DatabaseHelper(StitcherDatabase database)
	{
		super(StitcherApp.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		for (TableBuilder table : TableBuilder.allTables)
		{
			if (table.isSqlTable())
			{
				table.createTable(db);
			}
		}
	}

	/**
	 * The store is a cache of what the server holds, so an upgrade starts it over.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Legacy names go first; IF EXISTS keeps a name that was never created from failing the
		// upgrade.
		for (String legacyTable : StitcherDatabase.legacyTableNames)
		{
			db.execSQL("DROP TABLE IF EXISTS " + legacyTable);
		}
		for (TableBuilder table : TableBuilder.allTables)
		{
			if (table.isSqlTable())
			{
				// Only tables with isSqlTable() were created, so only those are dropped before
				// onCreate rebuilds them.
				db.execSQL(table.getDropSql());
			}
		}
		onCreate(db);
	}

	public SQLiteDatabase openWritable()
	{
		return getWritableDatabase();
	}

	public SQLiteDatabase openReadable()
	{
		return getWritableDatabase();
	}

	public void release()
	{
		// the shared handle stays open
	}

	public void post(final Runnable task)
	{
		queue.execute(new Runnable()
		{
			public void run()
			{
				// An exception from one task is logged here and goes no further, so later tasks
				// still run.
				try
				{
					task.run();
				}
				catch (Exception e)
				{
					StitcherLogger.e(TAG, e);
				}
			}
		});
	}
}
