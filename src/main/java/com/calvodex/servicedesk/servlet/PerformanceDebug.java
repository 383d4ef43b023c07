/*
 * Writes performance snapshots for support under the root folder's logs/sps. For each wanted log,
 * collectPerformanceLogs shifts the older files with rotate and writes a fresh version 0. One log
 * is a full thread dump from the JVM; the other has one line per other session of the current
 * PostgreSQL database, from pg_stat_activity. Each log fails on its own and logs the error without
 * stopping the other.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Performance logs for the support file, under logs/sps: a dump of every thread
 * (threaddump0.txt) and the statements the database is running (runningqueries0.txt). Each file
 * keeps its last five versions, 0 being the newest.
 */
public class PerformanceDebug
{
	private static Logger logger = Logger.getLogger(PerformanceDebug.class.getName());
	private static final int VERSIONS = 5;
	/**
	 * Leaves out this connection's own session and lists the statements that started earliest
	 * first.
	 */
	private static final String RUNNING_QUERIES = "SELECT pid, usename, application_name, client_addr, state, now() - query_start AS duration, wait_event, query"	// No I18N
			+ " FROM pg_stat_activity WHERE datname = current_database() AND pid <> pg_backend_pid() ORDER BY query_start";	// No I18N

	/**
	 * Writes both logs, or only the thread dump or only the running queries.
	 */
	public static synchronized void collectPerformanceLogs(boolean threadDumpOnly, boolean runningQueriesOnly)
	{
		String dir = SDDataManager.getInstance().getRootDir() + "logs" + File.separator + "sps" + File.separator;	// No I18N
		// Creates the folder on first use; an existing folder is left as it is.
		new File(dir).mkdirs();
		// Each flag suppresses the other log, so passing both as true writes nothing.
		if(!runningQueriesOnly)
		{
			try(PrintWriter out = new PrintWriter(rotate(dir, "threaddump"), "UTF-8"))	// No I18N
			{
				out.println("Thread dump taken " + new Date());
				// The dump includes locked monitors and synchronizers for every live thread.
				for(ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true))
				{
					out.print(info);
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Could not write the thread dump", e);
			}
		}
		if(!threadDumpOnly)
		{
			try(PrintWriter out = new PrintWriter(rotate(dir, "runningqueries"), "UTF-8"); Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(RUNNING_QUERIES))	// No I18N
			{
				out.println("Running queries at " + new Date());
				ResultSetMetaData md = rs.getMetaData();
				while(rs.next())
				{
					StringBuilder line = new StringBuilder();
					for(int i = 1; i <= md.getColumnCount(); i++)
					{
						// Columns are written as label=value joined by " | ", e.g. "pid=41 |
						// state=active | ...".
						line.append(md.getColumnLabel(i)).append('=').append(rs.getString(i)).append(i < md.getColumnCount() ? " | " : "");
					}
					out.println(line);
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Could not write the running queries", e);
			}
		}
	}

	/**
	 * Shifts name0.txt .. name3.txt up by one, dropping the oldest, and returns name0.txt.
	 */
	private static File rotate(String dir, String name)
	{
		// With five versions, name4.txt is deleted and 3→4, 2→3, 1→2 and 0→1 are renamed, which
		// frees the name0.txt slot. Working from the top down means no rename lands on a file that
		// has not moved yet.
		new File(dir + name + (VERSIONS - 1) + ".txt").delete();	// No I18N
		for(int i = VERSIONS - 2; i >= 0; i--)
		{
			// A file that does not exist yet, as on the first runs, just leaves that slot empty.
			new File(dir + name + i + ".txt").renameTo(new File(dir + name + (i + 1) + ".txt"));	// No I18N
		}
		// The PrintWriter that opens this path creates the file fresh.
		return new File(dir + name + "0.txt");	// No I18N
	}
}
