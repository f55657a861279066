/*
 * Describes a table with chained setters, then turns the description into SQLite statements.
 * Columns keep the order they were added in, and build() appends the finished builder to the
 * shared allTables list. create drops and recreates a table, createTable leaves an existing one
 * alone, clear and clearAll delete rows, and filterValues trims ContentValues to the table's
 * columns before they are written.
 */
package com.pelvarel.utils;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One table of the local store: its name, columns and key. build() registers it in allTables,
 * from which DatabaseHelper creates the schema. A table built with setSqlTable(false) only lends
 * its name (a SharedPreferences file) and is never created or cleared.
 */
public class TableBuilder
{
	/**
	 * Only build() adds to this list, and it holds the list's lock while doing so; each call
	 * appends, so building one table twice lists it twice.
	 */
	public static final List<TableBuilder> allTables = new ArrayList<TableBuilder>();

	public final String name;
	private boolean sqlTable = true;
	/**
	 * Column name to declared type; insertion order decides the order in the CREATE statement, and
	 * adding a name again replaces its type without moving it.
	 */
	private final Map<String, String> columns = new LinkedHashMap<String, String>();
	private String[] primaryKey = new String[0];

	public TableBuilder(String name)
	{
		this.name = name;
	}

	public TableBuilder setSqlTable(boolean sqlTable)
	{
		this.sqlTable = sqlTable;
		return this;
	}

	public TableBuilder addColumn(String column, String type)
	{
		columns.put(column, type);
		return this;
	}

	public TableBuilder addColumns(TableBuilder table)
	{
		// Copies another table's columns after this one's; a name both tables have keeps its place
		// here but takes the other table's type.
		columns.putAll(table.columns);
		return this;
	}

	public TableBuilder setPrimaryKey(String[] primaryKey)
	{
		this.primaryKey = primaryKey;
		return this;
	}

	public TableBuilder build()
	{
		synchronized (allTables)
		{
			allTables.add(this);
		}
		return this;
	}

	public boolean isSqlTable()
	{
		return sqlTable;
	}

	@Override
	public String toString()
	{
		return name;
	}

	/**
	 * A copy of the values holding only this table's columns.
	 */
	public ContentValues filterValues(ContentValues values)
	{
		ContentValues filtered = new ContentValues(values);
		// Loops over the original's keys while removing from the copy, so the set being iterated
		// is never changed during the loop.
		for (String column : values.keySet())
		{
			if (!columns.containsKey(column))
			{
				filtered.remove(column);
			}
		}
		return filtered;
	}

	public void clear(SQLiteDatabase db)
	{
		db.delete(name, null, null);
	}

	/**
	 * Creates the table unless it is there already.
	 */
	public void createTable(SQLiteDatabase db)
	{
		db.execSQL(getCreateSql());
	}

	/**
	 * Drops the table and creates it empty.
	 */
	public void create(SQLiteDatabase db)
	{
		db.execSQL(getDropSql());
		createTable(db);
	}

	/**
	 * "string" columns are declared "text": SQLite would give a "string" column numeric affinity.
	 */
	public String getCreateSql()
	{
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
		for (Map.Entry<String, String> column : columns.entrySet())
		{
			String type = column.getValue();
			// Only the leading word is swapped and the rest of the type is kept: "string NOT NULL"
			// becomes "text NOT NULL".
			if (type.startsWith("string"))
			{
				type = "text" + type.substring("string".length());
			}
			sql.append(column.getKey()).append(' ').append(type).append(", ");
		}
		sql.append("PRIMARY KEY (").append(android.text.TextUtils.join(", ", primaryKey)).append("))");
		return sql.toString();
	}

	public String getDropSql()
	{
		return "DROP TABLE IF EXISTS " + name;
	}

	/**
	 * Empties every SQL table in the list; tables that only name a preferences file are skipped.
	 */
	public static void clearAll(SQLiteDatabase db, List<TableBuilder> tables)
	{
		for (TableBuilder table : tables)
		{
			if (table.sqlTable)
			{
				table.clear(db);
			}
		}
	}
}
