/*
 * Node kinds of Expression trees; invoke and invoke2 switch on them to choose evaluation.
 */
package com.af.path;

public enum ExpressionType {
	And, Or, Not,
	GreaterThan, GreaterThanOrEqual, LessThan, LessThanOrEqual, Equal, NotEqual, Add, Subtract, Multiply, Divide, Modulo,
	In,
	Array,
	Like, Method, Property, Condition,
	Alias, Identy, Const, Group, Order,
	TypeLimit,
	PathList, Path,
	;
}
