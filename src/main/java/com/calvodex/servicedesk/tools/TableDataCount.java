/*
 * Lists the tables of the connection's own catalog and schema and runs COUNT(*) on each in turn.
 * Sorting and writing the page happen only after all counts are in, so the connection is released
 * before the file is written.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes logs/sps/TableDataCount.html for the support file: the row count of every table of the
 * database, largest first.
 */
public class TableDataCount
{
	private static Logger logger = Logger.getLogger(TableDataCount.class.getName());

	public void process() throws Exception
	{
		File file = new File(SDDataManager.getInstance().getRootDir() + "logs" + File.separator + "sps" + File.separator + "TableDataCount.html");	// No I18N
		file.getParentFile().mkdirs();
		List<Object[]> counts = new ArrayList<Object[]>();
		try(Connection con = RelationalAPI.getInstance().getConnection())
		{
			List<String> tables = new ArrayList<String>();
			// Only ordinary tables are listed, not views, and only from the current catalog and
			// schema.
			try(ResultSet rs = con.getMetaData().getTables(con.getCatalog(), con.getSchema(), "%", new String[]{"TABLE"}))	// No I18N
			{
				while(rs.next())
				{
					tables.add(rs.getString("TABLE_NAME"));	// No I18N
				}
			}
			try(Statement st = con.createStatement())
			{
				for(String table : tables)
				{
					// Quotes the name and doubles any quote inside it, so my"table becomes
					// "my""table" and names with mixed case are counted as they are. A failure on
					// one table stops the whole run.
					try(ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM \"" + table.replace("\"", "\"\"") + "\""))	// No I18N
					{
						rs.next();
						counts.add(new Object[]{table, rs.getLong(1)});
					}
				}
			}
		}
		// Sorts by count, largest first, because b is compared before a. Counts 5, 120 and 0 come
		// out as 120, 5, 0. Equal counts keep their metadata order, because List.sort is stable.
		counts.sort((a, b) -> Long.compare((Long) b[1], (Long) a[1]));
		try(PrintWriter out = new PrintWriter(file, "UTF-8"))
		{
			out.println("<html><head><title>Table data count</title></head><body><table border=\"1\">");
			out.println("<tr><th>Table</th><th>Rows</th></tr>");
			for(Object[] count : counts)
			{
				out.println("<tr><td>" + ScheduleStatistics.escape((String) count[0]) + "</td><td>" + count[1] + "</td></tr>");
			}
			out.println("</table></body></html>");
		}
		logger.log(Level.INFO, "Row counts of {0} tables written to {1}", new Object[]{counts.size(), file});
	}
}
