/*
 * Plain holder of two public strings set by its constructor.
 */
package com.af.util;

/**
 * 元数据中的一项：字段为(列名, 类型)，关联为(关联表, 外键列)
 */
public class Pair {
	public String col;
	public String type;

	public Pair(String col, String type) {
		this.col = col;
		this.type = type;
	}
}
