/*
 * Sets up what a caller supplies before a path query can run. A static block fills an in-memory H2
 * database and builds per-table metadata in types. sqlRunner turns each SQL string into a list of
 * row maps. parse compiles a query with Program and attaches both to the resulting Delegate, which
 * the tests then invoke.
 */
package com.af.path;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.af.util.Pair;

/**
 * 示例：调用者要做的事。内存H2库、表的元数据、基于JDBC的ISqlRunner
 * 用法：mvn -q test-compile exec:java -Dexec.args="t_user.(name, age)"
 */
public class Example {
	/**
	 * dave has a null deptid, so he has no dept. The t_dog and t_cat ids match the t_animal ids,
	 * so animal 1 is a dog and animals 2 and 3 are cats.
	 */
	static final String SCHEMA = "create table t_dept(id int primary key, dname varchar(20));"
			+ "create table t_user(id int primary key, name varchar(20), age int, deptid int);"
			+ "create table t_order(id int primary key, userid int, item varchar(20), amount int);"
			+ "create table t_animal(id int primary key, name varchar(20), ownerid int);"
			+ "create table t_dog(id int primary key, name varchar(20), ownerid int, bark varchar(20));"
			+ "create table t_cat(id int primary key, name varchar(20), ownerid int, meow varchar(20), lives int);"
			+ "insert into t_dept values (1, 'dev'), (2, 'sales');"
			+ "insert into t_user values (1, 'alice', 30, 1), (2, 'bob', 25, 2), (3, 'carol', 28, 1), (4, 'dave', 22, null);"
			+ "insert into t_order values (1, 1, 'book', 5), (2, 1, 'pen', 7), (3, 2, 'book', 10), (4, 3, 'cup', 3);"
			+ "insert into t_animal values (1, 'rex', 1), (2, 'tom', 2), (3, 'kit', 1);"
			+ "insert into t_dog values (1, 'rex', 1, 'woof');"
			+ "insert into t_cat values (2, 'tom', 2, 'meow', 9), (3, 'kit', 1, 'purr', 7);";

	static Connection connection;

	/**
	 * Maps a table name to its metadata map, with keys idName, idColName, idType, columns,
	 * onetoone, onetomany and inverses, plus subclasses on t_animal.
	 */
	static HashMap<String, HashMap<String, Object>> types = new HashMap<String, HashMap<String, Object>>();

	static {
		try {
			// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive while the JVM runs, even
			// when no connection is open.
			connection = DriverManager.getConnection("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
			connection.createStatement().execute(SCHEMA);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		// Every table must be registered before associate or the subclasses put, because both look
		// it up with types.get and get null otherwise.
		table("t_dept", "dname", "COL_STRING");
		table("t_user", "name", "STRING", "age", "NUMBER");
		table("t_order", "item", "STRING", "amount", "NUMBER");
		table("t_animal", "name", "STRING");
		table("t_dog", "name", "STRING", "bark", "STRING");
		table("t_cat", "name", "STRING", "meow", "STRING", "lives", "NUMBER");
		// For onetoone the foreign key is on this table (t_user.deptid); for onetomany it is on
		// the target (t_order.userid).
		associate("t_user", "onetoone", "dept", "t_dept", "deptid");
		associate("t_user", "onetomany", "orders", "t_order", "userid");
		associate("t_user", "onetomany", "pets", "t_animal", "ownerid");
		associate("t_animal", "onetoone", "owner", "t_user", "ownerid");
		HashMap<String, Object> subclasses = new HashMap<String, Object>();
		// Maps each subclass name to its table; here both are the same string.
		subclasses.put("t_dog", "t_dog");
		subclasses.put("t_cat", "t_cat");
		types.get("t_animal").put("subclasses", subclasses);
	}

	// 表的元数据，columns依次为列名、类型
	private static void table(String name, String... columns) {
		HashMap<String, Object> meta = new HashMap<String, Object>();
		meta.put("idName", "id");
		meta.put("idColName", "id");
		meta.put("idType", "NUMBER");
		HashMap<String, Object> cols = new HashMap<String, Object>();
		// columns come in name/type pairs; an odd count makes columns[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < columns.length; i += 2) {
			cols.put(columns[i], new Pair(columns[i], columns[i + 1]));
		}
		meta.put("columns", cols);
		meta.put("onetoone", new HashMap<String, Object>());
		meta.put("onetomany", new HashMap<String, Object>());
		meta.put("inverses", new HashMap<String, Object>());
		types.put(name, meta);
	}

	@SuppressWarnings("unchecked")
	private static void associate(String table, String kind, String name, String target, String foreignKey) {
		((Map<String, Object>) types.get(table).get(kind)).put(name, new Pair(target, foreignKey));
	}

	// 每行是一个以小写列名为键的Map
	static ISqlRunner sqlRunner = sql -> {
		// Try-with-resources closes the ResultSet and the Statement on success and on error; the
		// shared connection stays open.
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
			ResultSetMetaData md = rs.getMetaData();
			List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					// getColumnLabel returns the SQL alias where one is given. Lowercasing matters
					// because H2 reports unquoted names in upper case.
					row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
				}
				result.add(row);
			}
			return result;
		} catch (SQLException e) {
			// Wraps SQLException because the lambda cannot throw a checked exception.
			throw new RuntimeException(e);
		}
	};

	// 解析查询，交给它元数据和sqlRunner
	static Delegate parse(String query) {
		// types and sqlRunner are set after parsing and before invoke runs any SQL.
		Delegate delegate = new Program(query).parse();
		delegate.types = types;
		delegate.sqlRunner = sqlRunner;
		return delegate;
	}

	public static void main(String[] args) {
		// Rejoins the arguments with spaces, so a query the shell split apart is rebuilt.
		System.out.println(parse(String.join(" ", args)).invoke());
	}
}
