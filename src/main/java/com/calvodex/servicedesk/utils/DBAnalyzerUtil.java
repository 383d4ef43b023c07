/*
 * Builds a table-to-columns map from the shipped schema script, reads the live table and column
 * names from JDBC metadata, and writes a text report of what differs. generateDBAnalyzerDiff
 * drives the whole flow. readSchema cuts out CREATE TABLE statements with a regular expression,
 * parses each one with JSqlParser, and then catches columns that ALTER TABLE adds later. name puts
 * identifiers into one form so that names from the script and from the database compare alike.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.create.table.ColumnDefinition;
import net.sf.jsqlparser.statement.create.table.CreateTable;

/**
 * Compares the database with the schema the product ships (sql/schema.sql) and writes the
 * differences to logs/DBAnalyzerDiff.txt for the support file: missing tables and columns, and
 * tables the schema does not know.
 */
public class DBAnalyzerUtil
{
	private static Logger logger = Logger.getLogger(DBAnalyzerUtil.class.getName());
	/**
	 * The lazy match stops at the first ")" that is followed by ";", so each statement ends at its
	 * own close; DOTALL lets it span lines.
	 */
	private static final Pattern CREATE_TABLE = Pattern.compile("CREATE\\s+TABLE\\s.*?\\)\\s*;", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);	// No I18N
	/**
	 * Group 1 is the table and group 2 the column, each either quoted or a bare word. The
	 * lookahead skips ADD CONSTRAINT, PRIMARY, FOREIGN, UNIQUE and CHECK, so keys are not taken
	 * for columns. Example: ALTER TABLE Foo ADD COLUMN IF NOT EXISTS "Bar" INT yields Foo and
	 * "Bar".
	 */
	private static final Pattern ADD_COLUMN = Pattern.compile("ALTER\\s+TABLE\\s+(?:IF\\s+EXISTS\\s+)?(\"[^\"]+\"|\\w+)\\s+ADD\\s+(?!(?:CONSTRAINT|PRIMARY|FOREIGN|UNIQUE|CHECK)\\b)(?:COLUMN\\s+)?(?:IF\\s+NOT\\s+EXISTS\\s+)?(\"[^\"]+\"|\\w+)", Pattern.CASE_INSENSITIVE);	// No I18N
	private static DBAnalyzerUtil instance = null;

	public static synchronized DBAnalyzerUtil getInstance()
	{
		if(instance == null)
		{
			instance = new DBAnalyzerUtil();
		}
		return instance;
	}

	public static void generateDBAnalyzerDiff() throws Exception
	{
		// expected keeps script order, while actual is a TreeMap, so the "not in the schema" lines
		// come out sorted by table name.
		Map<String, Set<String>> expected = readSchema();
		Map<String, Set<String>> actual = new TreeMap<String, Set<String>>();
		// The "%" patterns ask for every column of every table in the connection's current catalog
		// and schema; both the connection and the result set close when the block ends.
		try(Connection con = RelationalAPI.getInstance().getConnection(); ResultSet rs = con.getMetaData().getColumns(con.getCatalog(), con.getSchema(), "%", "%"))	// No I18N
		{
			while(rs.next())
			{
				actual.computeIfAbsent(rs.getString("TABLE_NAME"), t -> new LinkedHashSet<String>()).add(rs.getString("COLUMN_NAME"));	// No I18N
			}
		}
		// The root directory is joined straight to "logs", so it has to end with a separator for
		// the file to land inside it.
		File file = new File(SDDataManager.getInstance().getRootDir() + "logs" + File.separator + "DBAnalyzerDiff.txt");	// No I18N
		// The result of mkdirs is ignored; a folder that cannot be made shows up as the
		// PrintWriter's FileNotFoundException.
		file.getParentFile().mkdirs();
		int differences = 0;
		// Each run overwrites the previous report.
		try(PrintWriter out = new PrintWriter(file, "UTF-8"))
		{
			out.println("Database compared with sql/schema.sql on " + new Date());
			for(Map.Entry<String, Set<String>> table : expected.entrySet())
			{
				// A table counts as missing when the database reported no column for it; its
				// columns are then not listed, so a missing table adds just one difference.
				Set<String> columns = actual.get(table.getKey());
				if(columns == null)
				{
					out.println("Missing table : " + table.getKey());
					differences++;
					continue;
				}
				for(String column : table.getValue())
				{
					if(!columns.contains(column))
					{
						out.println("Missing column : " + table.getKey() + "." + column);
						differences++;
					}
				}
			}
			// Second pass, in the other direction: tables in the database that the schema never
			// declares. Extra columns on known tables are not reported.
			for(String table : actual.keySet())
			{
				if(!expected.containsKey(table))
				{
					out.println("Table not in the schema : " + table);
					differences++;
				}
			}
			// Example: one missing table, two missing columns and one unknown table give "4
			// difference(s)".
			out.println(differences + " difference(s)");
		}
		logger.log(Level.INFO, "DB analyzer found {0} difference(s), written to {1}", new Object[]{differences, file});
	}

	/**
	 * Table -> columns, from the CREATE TABLE and ALTER TABLE ... ADD COLUMN statements of the
	 * shipped schema. Quoted names keep their case, others are folded to lower case as the
	 * database does.
	 */
	private static Map<String, Set<String>> readSchema() throws Exception
	{
		String sql;
		// If the script is absent from the class path, the run fails before it touches the
		// database.
		try(InputStream in = DBAnalyzerUtil.class.getClassLoader().getResourceAsStream("sql/schema.sql"))	// No I18N
		{
			if(in == null)
			{
				throw new IllegalStateException("sql/schema.sql is not on the class path");
			}
			// Line comments are stripped before any matching, so commented-out statements and
			// brackets inside comments are never matched.
			sql = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("--[^\\n]*", "");	// No I18N
		}
		Map<String, Set<String>> tables = new LinkedHashMap<String, Set<String>>();
		Matcher create = CREATE_TABLE.matcher(sql);
		while(create.find())
		{
			try
			{
				// The parser does not know the action ON DELETE SET NULL; it tells nothing of the columns.
				CreateTable table = (CreateTable) CCJSqlParserUtil.parse(create.group().replaceAll("(?i)\\s+ON\\s+DELETE\\s+SET\\s+NULL", ""));	// No I18N
				// computeIfAbsent merges a table declared twice into one column set.
				Set<String> columns = tables.computeIfAbsent(name(table.getTable().getName()), t -> new LinkedHashSet<String>());
				// A statement that parses without any column definitions still records its table,
				// with no columns.
				if(table.getColumnDefinitions() != null)
				{
					for(ColumnDefinition column : table.getColumnDefinitions())
					{
						columns.add(name(column.getColumnName()));
					}
				}
			}
			catch(Exception e)
			{
				// A statement the parser rejects is logged and skipped, and the rest of the script
				// still counts. Its table is left out of expected unless an ALTER adds columns to
				// it.
				logger.log(Level.WARNING, "Schema statement not understood : {0}", e.getMessage());
			}
		}
		Matcher add = ADD_COLUMN.matcher(sql);
		while(add.find())
		{
			// The ALTER pass runs after all CREATE statements and creates the entry when it is
			// missing, so a table that only appears in an ALTER is still expected.
			tables.computeIfAbsent(name(add.group(1)), t -> new LinkedHashSet<String>()).add(name(add.group(2)));
		}
		return tables;
	}

	private static String name(String identifier)
	{
		// A quoted name loses its two quotes and keeps its case; a bare name is lower-cased.
		// Example: "WorkOrder" gives WorkOrder, and WorkOrder gives workorder.
		return identifier.startsWith("\"") ? identifier.substring(1, identifier.length() - 1) : identifier.toLowerCase();
	}
}
