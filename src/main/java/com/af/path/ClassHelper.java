/*
 * Looks up entity metadata and loads classes for the path-query code. Field, key and association
 * lookups read a per-table map from the caller's factory, whose entries hold "columns",
 * "onetoone", "onetomany" and "inverses" maps plus "idName", "idType" and "idColName". getType is
 * the one resolver that getForeignKey builds on. Class scanning lists the .class files of a
 * package from directories or jars on the context class loader. It keeps the last scanned
 * package's result in static fields, so a repeat call for the same package name returns the cached
 * list.
 */
package com.af.path;

import com.af.util.Pair;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClassHelper {

	/**
	 * Maps a type name to its short code, and a "COL_" prefix adds a leading "c": "DATE" gives "d"
	 * and "COL_DATE" gives "cd". Only the ten names from getTypes are accepted, and the number
	 * pair is "NUMBER" and "COL_INTEGER", giving "n" and "cn". Any other name throws.
	 */
	public static String getTypeString(String t) {
		// COL_类型单独编号，字母与对应的类型不同
		String col = t.startsWith("COL_") ? "c" : "";
		if (t.equals("STRING") || t.equals("COL_STRING"))
			return col + "s";
		else if (t.equals("DATE") || t.equals("COL_DATE"))
			return col + "d";
		else if (t.equals("NUMBER") || t.equals("COL_INTEGER"))
			return col + "n";
		else if (t.equals("TIME") || t.equals("COL_TIME"))
			return col + "t";
		else if (t.equals("BOOLEAN") || t.equals("COL_BOOLEAN"))
			return col + "b";
		else {
			throw new RuntimeException("没有该类型的字符串表示" + t);
		}
	}

	/**
	 * Prefix joined to a table name by isInterface to form a class name, so "User" is looked up as
	 * "com.af.entity.User".
	 */
	static String packageName = "com.af.entity.";

	/**
	 * Cache for getClassInPackage, reused only while classesPackage equals the requested package
	 * name.
	 */
	static List<Class<?>> classes = null;

	// classes所属的包
	static String classesPackage = null;

	/**
	 * Builds the list on the first call and returns that same ArrayList afterwards, so a change
	 * made by one caller is seen by all later callers.
	 */
	public static List<String> getTypes() {
		if (types == null) {
			types = new ArrayList<String>();
			types.add("STRING");
			types.add("DATE");
			types.add("NUMBER");
			types.add("TIME");
			types.add("BOOLEAN");
			types.add("COL_STRING");
			types.add("COL_DATE");
			types.add("COL_INTEGER");
			types.add("COL_TIME");
			types.add("COL_BOOLEAN");
		}
		return types;
	}

	static List<String> types = null;

	/**
	 * A table whose class is an interface is treated as having no mapped fields; a name with no
	 * class yields false rather than an error.
	 */
	public static boolean isInterface(String table) {
		try {
			Class<?> c = Class.forName(packageName + table);
			return c.isInterface();
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Collects the keys of "columns", then "onetomany", "onetoone" and "inverses", in that order;
	 * the id property is not included. Interface tables return an empty list before the factory is
	 * read.
	 */
	public static List<String> getFieldNames(String table,
			Map<String, HashMap<String, Object>> factory) {
		List<String> result = new ArrayList<String>();
		if (isInterface(table)) {
			return result;
		}

		Map<String, Object> meta = factory.get(table);
		@SuppressWarnings("unchecked")
		Map<String, Object> columns = (Map<String, Object>) meta.get("columns");
		result.addAll(columns.keySet());
		columns = (Map<String, Object>) meta.get("onetomany");
		result.addAll(columns.keySet());
		columns = (Map<String, Object>) meta.get("onetoone");
		result.addAll(columns.keySet());
		columns = (Map<String, Object>) meta.get("inverses");
		result.addAll(columns.keySet());

		return result;
	}

	/**
	 * An unknown table throws instead of returning null; the id column name comes from the
	 * "idColName" entry.
	 */
	public static String getKey(String table,
			Map<String, HashMap<String, Object>> factory) {
		Map<String, Object> cm = factory.get(table);
		if (cm == null) {
			throw new RuntimeException("找不到表：" + table);
		}
		return (String) cm.get("idColName");
	}

	/**
	 * Throws both for a missing property and for a plain column, because
	 * getForeignKeyFromHibernate returns null in either case.
	 */
	public static String getForeignKey(String table, String name,
			Map<String, HashMap<String, Object>> factory) {
		String foreignKey = getForeignKeyFromHibernate(table, name, factory);
		if (foreignKey != null)
			return foreignKey;
		throw new RuntimeException("表" + table + "没有" + name + "属性");
	}

	/**
	 * 取关联属性的外键列名，非关联属性返回null
	 */
	@SuppressWarnings("unchecked")
	private static String getForeignKeyFromHibernate(String table, String name,
			Map<String, HashMap<String, Object>> factory) {
		Map<String, Object> cm = factory.get(table);
		if (cm == null) {
			throw new RuntimeException("表" + table + "在hibernate里没有配置!");
		}

		Type type = getType(cm, name);
		if (type == null || !type.isAssociation) {
			return null;
		}
		return type.foreignKey;
	}

	/**
	 * With no "subclasses" entry the result is just the entity itself; otherwise only the subclass
	 * names are returned, without the entity.
	 */
	public static List<String> getExtendClass(String entity,
			HashMap<String, HashMap<String, Object>> cm) {
		List<String> result = new ArrayList<String>();
		Map<String, Object> c = cm.get(entity);
		if (!c.containsKey("subclasses")) {
			result.add(entity);
			return result;
		}
		c = (Map<String, Object>) c.get("subclasses");
		result.addAll(c.keySet());
		return result;
	}

	/**
	 * Checks "columns", "onetoone", "onetomany", "inverses" and finally the id name, and the first
	 * map holding the name wins. Plain columns and the id get the one-argument Type. Association
	 * entries pass the Pair's col and type, with the third argument true only for onetomany.
	 * Inverse entries hold a bare column string, so the property name fills the second argument.
	 * An unknown name returns null.
	 */
	public static Type getType(Map<String, Object> cm, String name) {
		Map<String, Object> columns = (Map<String, Object>) cm.get("columns");

		if (columns.containsKey(name)) {
			Pair pair = (Pair) columns.get(name);
			return new Type(pair.type);
		}
		columns = (Map<String, Object>) cm.get("onetoone");
		if (columns.containsKey(name)) {
			Pair column = (Pair) columns.get(name);
			return new Type(column.col, column.type, false);
		}
		columns = (Map<String, Object>) cm.get("onetomany");
		if (columns.containsKey(name)) {
			Pair column = (Pair) columns.get(name);
			return new Type(column.col, column.type, true);
		}
		columns = (Map<String, Object>) cm.get("inverses");
		if (columns.containsKey(name)) {
			String column = (String) columns.get(name);
			return new Type(column, name, false);
		}
		String idName = (String) cm.get("idName");
		if (idName.equals(name)) {
			return new Type((String) cm.get("idType"));
		}
		return null;
	}

	public static List<Class<?>> getClassInPackage(String packName) {
		if (classes != null && packName.equals(classesPackage))
			return classes;
		List<Class<?>> result = new ArrayList<Class<?>>();
		// 获取扫描包的特定路径
		String path = packName.replace('.', '/');
		try {
			Enumeration<URL> dirs = Thread.currentThread()
					.getContextClassLoader().getResources(path);
			while (dirs.hasMoreElements()) {
				URL url = dirs.nextElement();
				// 文件路径类型
				String protocol = url.getProtocol();
				if ("file".equals(protocol)) {
					// File URLs are percent-encoded, so decoding turns "%20" back into a space
					// before the path is used as a File.
					String filePath = URLDecoder.decode(url.getFile(), "UTF-8");
					result.addAll(getClassInPath(packName, filePath));
				} else if ("jar".equals(protocol)) {
					JarFile jar = ((JarURLConnection) url.openConnection())
							.getJarFile();
					result.addAll(getClassInJar(jar, path, packName));
				}
			}
			// The cache is set only after every resource was scanned; an IOException leaves the
			// previous cache in place.
			classes = result;
			classesPackage = packName;
			return result;
		} catch (IOException e) {
			throw new RuntimeException("获取包错误：" + path);
		}
	}

	/**
	 * Walks every entry of the jar and keeps .class entries whose path starts with packageDirName,
	 * including entries in nested folders.
	 */
	private static List<Class<?>> getClassInJar(JarFile jar,
			String packageDirName, String packageName) {
		List<Class<?>> result = new ArrayList<Class<?>>();
		try {
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				String name = entry.getName();
				if (name.charAt(0) == '/') {
					name = name.substring(1);
				}
				if (name.startsWith(packageDirName)) {
					int idx = name.lastIndexOf('/');
					if (idx != -1) {
						if (name.endsWith(".class")) {
							// 获取类名
							String className = name.substring(packageName
									.length() + 1, name.length() - 6);
							result.add(Class.forName(packageName + '.'
									+ className.replace('/', '.')));
						}
					}
				}
			}
			return result;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lists only the .class files directly inside the directory, without descending into
	 * subdirectories. Each name, minus its 6-character ".class" suffix, is appended to the package
	 * name and loaded.
	 */
	private static List<Class<?>> getClassInPath(String packName,
			String filePath) {
		List<Class<?>> result = new ArrayList<Class<?>>();
		File dir = new File(filePath);
		File[] dirfiles = dir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.getName().endsWith(".class");
			}
		});
		try {
			for (File file : dirfiles) {
				String className = file.getName().substring(0,
						file.getName().length() - 6);
				Class<?> c = Class.forName(packName + "." + className);
				result.add(c);
			}
			return result;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
