/*
 * Copies each row straight from the result set into the file, so the page shows the database at
 * the moment it runs, and the file is replaced on each run. escape is shared with TableDataCount.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes logs/ScheduleList.html for the support file: every schedule with the times of its task.
 */
public class ScheduleStatistics
{
	private static Logger logger = Logger.getLogger(ScheduleStatistics.class.getName());
	/**
	 * The LEFT JOIN keeps schedules that have no task row. Their time columns come back null and
	 * print as "-".
	 */
	private static final String SCHEDULE_QUERY = "SELECT s.SCHEDULE_ID, s.SCHEDULE_NAME, t.SCHEDULE_TIME, t.EXECUTION_FINISH_TIME, t.ADMIN_STATUS"	// No I18N
			+ " FROM Schedule s LEFT JOIN Task_Input t ON t.SCHEDULE_ID = s.SCHEDULE_ID ORDER BY t.SCHEDULE_TIME, s.SCHEDULE_NAME";	// No I18N

	public void process() throws Exception
	{
		File file = new File(SDDataManager.getInstance().getRootDir() + "logs" + File.separator + "ScheduleList.html");	// No I18N
		// Creates the logs directory if it is missing, because PrintWriter does not create
		// directories.
		file.getParentFile().mkdirs();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	// No I18N
		int count = 0;
		// Resources close in reverse order, so the HTML file is closed before the result set and
		// the connection. An exception partway through leaves a partial file.
		try(Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(SCHEDULE_QUERY); PrintWriter out = new PrintWriter(file, "UTF-8"))
		{
			out.println("<html><head><title>Schedules</title></head><body><table border=\"1\">");
			out.println("<tr><th>Schedule id</th><th>Name</th><th>Next run</th><th>Last finish</th><th>Admin status</th></tr>");
			while(rs.next())
			{
				// Only the name is escaped. The id and status are printed through string
				// concatenation, so a null status prints as "null".
				out.println("<tr><td>" + rs.getObject(1) + "</td><td>" + escape(rs.getString(2)) + "</td><td>" + time(format, rs.getTimestamp(3)) + "</td><td>" + time(format, rs.getTimestamp(4)) + "</td><td>" + rs.getObject(5) + "</td></tr>");
				count++;
			}
			out.println("</table><p>Written " + format.format(new Date()) + "</p></body></html>");
		}
		logger.log(Level.INFO, "{0} schedules written to {1}", new Object[]{count, file});
	}

	private static String time(SimpleDateFormat format, Date time)
	{
		return time == null ? "-" : format.format(time);
	}

	/**
	 * Package-private so TableDataCount can use it. & is replaced first so the entities added
	 * afterwards are not escaped again; "a<b&c" becomes "a&lt;b&amp;c".
	 */
	static String escape(String text)
	{
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
