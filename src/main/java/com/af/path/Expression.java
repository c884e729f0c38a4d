/*
 * A node of a parsed path query, built through the static factories, with a type, a value and
 * ordered children. Evaluation takes two passes over the same tree. invoke walks it first,
 * creating SubQuery objects for paths, conditions, type limits, groups, orders and aggregates and
 * registering aliased fields on them. invoke2 later renders SQL text, finding those SubQuery
 * objects again and qualifying names through getFieldName. Delegate must be set on every node
 * before either pass, because identy2 and method2 read its parameters and queries stack.
 */
package com.af.path;

import java.util.ArrayList;
import java.util.List;

public class Expression {
	public ExpressionType type;
	/**
	 * Holds the path, property, method or identifier name, a constant, the alias name, or for
	 * TypeLimit the list of type names, depending on type.
	 */
	public Object value;
	public List<Expression> children = new ArrayList<Expression>();

	public Delegate delegate;
	/**
	 * source and pos are carried only so that failures can be reported as an ExpressionException
	 * at this node.
	 */
	private String source;
	private int pos;

	private Expression(ExpressionType type, String source, int pos) {
		this.type = type;
		this.source = source;
		this.pos = pos;
	}

	private Expression(ExpressionType type, Object value, String source, int pos) {
		this.type = type;
		this.value = value;
		this.source = source;
		this.pos = pos;
	}

	public String toString() {
		return toString(0);
	}

	/**
	 * Indents four spaces per level and prints null children as "null" so the tree shape stays
	 * visible.
	 */
	public String toString(int level) {
		String result = space(level) + "type: " + type + ", value: "
				+ (value != null ? value.toString() : "null") + "[\n";
		for (Expression child : children) {
			result += child != null ? child.toString(level + 1) : space(level
					+ 1)
					+ "null\n";
		}
		result += space(level) + "]\n";
		return result;
	}

	private String space(int n) {
		String result = "";
		for (int i = 0; i < n; i++) {
			result += "    ";
		}
		return result;
	}

	public Delegate Compile() {
		return new Delegate(this);
	}

	/**
	 * @param parent
	 * @return 这个表达式创建的子SubQuery、生成的字符串或null
	 */
	public Object invoke(SubQuery parent) {
		// First pass: paths return the SubQuery they create, operators and constants return text,
		// and Alias, Group, Condition and TypeLimit return null after changing the parent query.
		try {

			switch (type) {
			case Path:
				return path(parent);
			case And:
			case Or:
			case In:
			case Like:
			case GreaterThan:
			case GreaterThanOrEqual:
			case LessThan:
			case LessThanOrEqual:
			case Equal:
			case NotEqual:
			case Add:
			case Subtract:
			case Multiply:
			case Divide:
			case Modulo:
				return twoOperator(parent);
			case Not:
				return oneOperator(parent);
			case Alias:
				alias(parent);
				return null;
			case Const:
				return con(parent);
			case Identy:
				return identy(parent);
			case Method:
				return method(parent);
			case Property:
				return property(parent);
			case Group:
				group(parent);
				return null;
			case Array:
				return array(parent, false);
			case Condition:
				condition(parent);
				return null;
			case TypeLimit:
				typeLimit(parent);
				return null;
			}
			throw new RuntimeException("无效操作!" + this.type);
		} catch (ExpressionException ex) {
			// An ExpressionException from a deeper node is rethrown as is, so only the innermost
			// failing node's source and pos are attached.
			ex.printStackTrace();
			throw ex;
		} catch (Exception ex) {
			throw new ExpressionException(source, pos, ex);
		}
	}

	/**
	 * Second pass, which renders SQL. Alias, Group and Condition have no case here, so reaching
	 * them ends in the "invalid operation" error wrapped with this node's position.
	 */
	public Object invoke2(SubQuery parent) {
		try {
			switch (type) {
			case Path:
				return path2(parent);
			case And:
			case Or:
			case In:
			case Like:
			case GreaterThan:
			case GreaterThanOrEqual:
			case LessThan:
			case LessThanOrEqual:
			case Equal:
			case NotEqual:
			case Add:
			case Subtract:
			case Multiply:
			case Divide:
			case Modulo:
				return twoOperator2(parent);
			case Not:
				return oneOperator2(parent);
			case Const:
				return con2(parent);
			case Identy:
				return identy2(parent);
			case Method:
				return method2(parent);
			case Property:
				return property2(parent);
			case Array:
				return array(parent, true);
			case TypeLimit:
				typeLimit2(parent);
				return null;
			}
			throw new RuntimeException("无效操作!" + this.type);
		} catch (ExpressionException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ExpressionException(source, pos, ex);
		}
	}

	/**
	 * A null constant yields null, which Equal and NotEqual turn into "is null" tests. Strings are
	 * quoted, so O'Brien becomes 'O''Brien'; other values use toString.
	 */
	private String con2(SubQuery parent) {
		if (value == null)
			return null;
		else if (value instanceof String) {
			return quote((String) value);
		} else
			return value.toString();
	}

	private static String quote(String s) {
		return "'" + s.replace("'", "''") + "'";
	}

	private String con(SubQuery parent) {
		if (value == null)
			return null;
		else if (value instanceof String) {
			return quote((String) value);
		} else
			return value.toString();
	}

	/**
	 * A name found in the call parameters is written as that value; for example {"id": 5} renders
	 * "id" as 5. Otherwise, when parent is the query on top of the stack (as inside method2's
	 * argument loop), the bare name is used. In other cases the name is qualified by the subquery.
	 */
	private String identy2(SubQuery parent) {
		String name = (String) value;
		// 是参数时，按常量写入参数值
		if (delegate.objectNames.containsKey(name))
			return Const(delegate.objectNames.get(name), source, pos).con2(parent);
		if (parent == delegate.queries.peek()) {
			return name;
		} else {
			return parent.getFieldName(name);
		}

	}

	private String identy(SubQuery parent) {
		return (String) value;
	}

	/**
	 * Finds the SubQuery that the first pass created for this node instead of creating a new one.
	 */
	private SubQuery path2(SubQuery parent) {
		return parent.getSubQuery(this);
	}

	/**
	 * Creates the named subquery under parent, then evaluates every child (attributes and
	 * conditions) against the new subquery.
	 */
	private SubQuery path(SubQuery parent) {
		String name = (String) value;
		if (parent == null)
			throw new RuntimeException("无法取子查询，父为空!" + name);
		SubQuery query = parent.createSubQuery(name, this);

		for (Expression expression : children) {
			expression.invoke(query);
		}
		return query;
	}

	private String typeLimit2(SubQuery query) {
		return null;
	}

	/**
	 * Turns the query into a union subquery and creates one limited subquery of query.entity per
	 * type name. Each limited subquery receives all children, so types ["A","B"] evaluate the same
	 * children twice.
	 */
	private SubQuery typeLimit(SubQuery query) {
		SubQuery parent = query.toUnionSubQuery();
		List<String> types = (List<String>) value;
		for (String type : types) {
			SubQuery sub = parent.createLimitSubQuery(query.entity, type);
			for (Expression child : children) {
				child.invoke(sub);
			}
		}
		return parent;
	}

	/**
	 * value is the alias name. A Path child registers its SubQuery as the field, and "**" and "*"
	 * add all fields with true or false. An identifier under a different alias, such as x for y,
	 * is stored as an expression. Same-named identifiers and constants are stored as text. Group
	 * and order calls add nothing. Any other child is stored as an expression for pass two.
	 */
	private void alias(SubQuery parent) {
		String name = (String) value;
		Expression exp = children.get(0);
		Object obj = exp.invoke(parent);
		if (exp.type == ExpressionType.Path) {
			parent.addField(name, obj, null);
		} else {
			String str = (String) obj;
			if (exp.type == ExpressionType.Const
					|| exp.type == ExpressionType.Identy) {
				if (value != null && value.equals("**")) {
					parent.addAllFields(true);
				} else if (value != null && value.equals("*")) {
					parent.addAllFields(false);
				} else if (exp.type == ExpressionType.Identy && !name.equals(str)) {
					// 改了名的属性，按表达式取值
					parent.addField(name, exp, null);
				} else
					parent.addField(name, str, exp.type);

			} else if (exp.type == ExpressionType.Method
					&& (exp.value.equals("group") || exp.value.equals("order"))) {
				// group和order不作为字段
			} else {
				parent.addField(name, exp, null);
			}
		}

	}

	/**
	 * Parenthesizes every binary operation, so a=1 renders "(a=1)" and nesting stays unambiguous.
	 * For Equal and NotEqual, a null right side renders "(a is null) " and drops the right
	 * operand.
	 */
	private String twoOperator2(SubQuery query) {
		Expression left = children.get(0);
		Expression right = children.get(1);
		String leftSql = (String) left.invoke2(query);
		String rightSql = (String) right.invoke2(query);
		String oLeft = "(" + leftSql;
		String oRight = rightSql + ")";
		switch (type) {
		case And:

			return oLeft + " and " + oRight;
		case Or:
			return oLeft + " or " + oRight;
		case In:
			return oLeft + " in " + oRight;
		case Like:
			return oLeft + " like " + oRight;
		case GreaterThan:
			return oLeft + ">" + oRight;
		case GreaterThanOrEqual:
			return oLeft + ">=" + oRight;
		case LessThan:
			return oLeft + "<" + oRight;
		case LessThanOrEqual:
			return oLeft + "<=" + oRight;
		case Equal:
			if (rightSql == null) {
				return oLeft + " is null) ";
			}
			return oLeft + "=" + oRight;
		case NotEqual:
			if (rightSql == null) {
				return oLeft + " is not null) ";
			}
			return oLeft + "!=" + oRight;
		case Add:
			return oLeft + "+" + oRight;
		case Subtract:
			return oLeft + "-" + oRight;
		case Multiply:
			return oLeft + "*" + oRight;
		case Divide:
			return oLeft + "/" + oRight;
		case Modulo:
			return oLeft + "%" + oRight;
		default:
			throw new RuntimeException("不识别的算数操作符");
		}
	}

	/**
	 * Unlike the first-pass oneOperator, this wraps the whole negation in parentheses.
	 */
	private String oneOperator2(SubQuery query) {
		return "(not " + children.get(0).invoke2(query) + ")";
	}

	private String oneOperator(SubQuery query) {
		return "not " + children.get(0).invoke(query);
	}

	/**
	 * Joins the children with commas inside parentheses, e.g. "(1,2,3)", or "()" when empty;
	 * second selects invoke2 over invoke.
	 */
	private String array(SubQuery query, boolean second) {
		String result = "(";
		for (Expression exp : this.children) {
			if (!result.equals("(")) {
				result += ",";
			}
			result += (second ? exp.invoke2(query) : exp.invoke(query));
		}
		result += ")";
		return result;
	}

	/**
	 * Same operators as twoOperator2 but without parentheses; its text matters mainly because
	 * evaluating the children registers subqueries and fields.
	 */
	private String twoOperator(SubQuery query) {
		Expression left = children.get(0);
		Expression right = children.get(1);
		String oLeft = (String) left.invoke(query);
		String oRight = (String) right.invoke(query);
		switch (type) {
		case And:

			return oLeft + " and " + oRight;
		case Or:
			return oLeft + " or " + oRight;
		case In:
			return oLeft + " in " + oRight;
		case Like:
			return oLeft + " like " + oRight;
		case GreaterThan:
			return oLeft + ">" + oRight;
		case GreaterThanOrEqual:
			return oLeft + ">=" + oRight;
		case LessThan:
			return oLeft + "<" + oRight;
		case LessThanOrEqual:
			return oLeft + "<=" + oRight;
		case Equal:
			if (oRight == null) {
				return oLeft + " is null ";
			}
			return oLeft + "=" + oRight;
		case NotEqual:
			if (oRight == null) {
				return oLeft + " is not null ";
			}
			return oLeft + "!=" + oRight;
		case Add:
			return oLeft + "+" + oRight;
		case Subtract:
			return oLeft + "-" + oRight;
		case Multiply:
			return oLeft + "*" + oRight;
		case Divide:
			return oLeft + "/" + oRight;
		case Modulo:
			return oLeft + "%" + oRight;
		default:
			throw new RuntimeException("不识别的算数操作符");
		}
	}

	/**
	 * children.get(0) is the object the method is called on. It is followed down while each node
	 * has exactly one Path child, reaching the last path segment. If that node is not this query's
	 * own expression, the query switches to the subquery it resolves to; otherwise an aggregate
	 * switches to the aggregate subquery. When the resolved query is not on top of the stack, the
	 * result is a reference to the field computed there. Otherwise name(args) is built.
	 */
	private String method2(SubQuery query) {
		String name = (String) value;
		Expression objExp = children.get(0);
		// 如果是.first().f这样的情况取exp[0]，多段路径取到最后一段
		while (objExp != null && objExp.children.size() == 1) {
			Expression child = objExp.children.get(0);
			if (child.type != ExpressionType.Path)
				break;
			objExp = child;
		}
		if (objExp != null && query.exp != objExp) {
			query = (SubQuery) objExp.invoke2(query);

		} else if (isAggregate(name) && !(query instanceof SumSubQuery)) {
			query = query.aggregateSub;
		}

		if (delegate.queries.peek() != query) {
			String result = query.getFieldName(this);
			// 没有子对象时左连接得到空值，个数是0
			if (name.equals("count"))
				result = "coalesce(" + result + ",0)";
			return result;
		}

		String result = name + "(";
		String params = "";
		for (Expression expression : children.subList(1, children.size())) {
			// Pushing the query makes identifiers in the arguments resolve as bare names in
			// identy2 and nested method2 calls build inline; the pop restores the outer scope.
			expression.delegate.queries.push(query);
			String param = (String) expression.invoke2(query);
			expression.delegate.queries.pop();
			if (!params.equals(""))
				params += ",";
			params += param;
		}
		result += params + ")";
		return result;
	}

	/**
	 * Resolves the object's subquery, descends along the first child to the deepest one and
	 * qualifies the name there.
	 */
	private String property2(SubQuery query) {
		String name = (String) value;
		Expression objExp = children.get(0);
		query = (SubQuery) objExp.invoke2(query);
		while (query.children.size() > 0) {
			query = query.children.get(0);
		}

		return query.getFieldName(name);
	}

	/**
	 * Uses the same descent as property2 and registers the property as a field under its own name;
	 * the returned null carries no SQL.
	 */
	private String property(SubQuery query) {
		String name = (String) value;
		Expression objExp = children.get(0);
		query = (SubQuery) objExp.invoke(query);
		while (query.children.size() > 0) {
			query = query.children.get(0);
		}

		query.addField(name, name, ExpressionType.Identy);
		return null;
	}

	/**
	 * 
	 * @param query
	 * @return 方法调用的字符串表示，order返回空串
	 */
	private String method(SubQuery query) {
		String name = (String) value;
		if (name.equals("order")) {
			return order(query);
		}
		if (isAggregate(name)) {
			Expression objExp = children.get(0);
			// 沿第一个子查询走到最底层的子查询
			if (objExp != null) {
				query = (SubQuery) objExp.invoke(query);
				while (query.children.size() > 0) {
					query = query.children.get(0);
				}
			}
			SumSubQuery sub = query.getAggregateQuery();
			sub.addField(this);
			query = sub;
		}

		String result = name + "(";
		String params = "";
		for (Expression expression : children.subList(1, children.size())) {
			String param = (String) expression.invoke(query);
			if (!params.equals(""))
				params += ",";
			params += param;
		}
		result += params + ")";
		return result;
	}

	/**
	 * Each child is evaluated first so its alias is registered. Its first child, the grouped
	 * expression, is then added to the aggregate query's groups.
	 */
	private void group(SubQuery parent) {
		SumSubQuery sum = parent.getAggregateQuery();
		for (Expression expression : children) {
			expression.invoke(parent);
			sum.groups.add(expression.children.get(0));

		}
		parent.fields.remove(null);
	}

	/**
	 * Skips index 0, the object, and evaluates each ordering expression before adding it to the
	 * parent's orders for later rendering.
	 */
	private String order(SubQuery parent) {
		for (Expression expression : children.subList(1, children.size())) {
			expression.invoke(parent);
			parent.orders.add(expression);
		}
		return "";
	}

	/**
	 * Evaluates the condition inside a new condition subquery so its paths attach there, then
	 * keeps the expression for rendering in pass two.
	 */
	private void condition(SubQuery parent) {
		SubQuery sub = parent.createConditionSub();
		Expression exp = children.get(0);
		exp.invoke(sub);
		sub.conditions.add(exp);
	}

	/**
	 * Exact, case-sensitive match against sum, count, min, max and avg; "Sum" is not an aggregate.
	 */
	private boolean isAggregate(String name) {
		String[] names = new String[] { "sum", "count", "min", "max", "avg" };
		for (String s : names) {
			if (s.equals(name)) {
				return true;
			}
		}
		return false;
	}

	public static Expression PathList(List<Expression> paths, String source,
			int pos) {
		Expression result = new Expression(ExpressionType.PathList, null,
				source, pos);
		result.children = paths;
		return result;

	}

	/**
	 * The passed attrList itself becomes children and has the conditions appended, so the caller's
	 * list is changed.
	 */
	public static Expression Path(Object value, List<Expression> attrList,
			List<Expression> conditions, String source, int pos) {
		Expression result = new Expression(ExpressionType.Path, value, source,
				pos);
		result.children = attrList;
		result.children.addAll(conditions);
		return result;
	}

	public static Expression Path(Object value, List<Expression> conditions,
			String source, int pos) {
		Expression result = new Expression(ExpressionType.Path, value, source,
				pos);
		result.children = conditions;
		return result;
	}

	public static Expression Condition(Expression value, String source, int pos) {
		Expression result = new Expression(ExpressionType.Condition, null,
				source, pos);
		result.children.add(value);
		return result;
	}

	public static Expression Alias(Expression exp, String name, String source,
			int pos) {
		Expression result = new Expression(ExpressionType.Alias, name, source,
				pos);
		if (exp != null) {
			result.children.add(exp);
		}
		return result;
	}

	public static Expression Identy(String value, String source, int pos) {
		return new Expression(ExpressionType.Identy, value, source, pos);
	}

	public static Expression Const(Object value, String source, int pos) {
		return new Expression(ExpressionType.Const, value, source, pos);
	}

	public static Expression OneOperator(ExpressionType type, Expression value,
			String source, int pos) {
		Expression result = new Expression(type, source, pos);
		result.children.add(value);
		return result;
	}

	public static Expression TwoOperator(ExpressionType type, Expression left,
			Expression right, String source, int pos) {
		Expression result = new Expression(type, null, source, pos);
		result.children.add(left);
		result.children.add(right);
		return result;
	}

	/**
	 * Puts the object, possibly null, at index 0 and the arguments after it; method, method2 and
	 * order rely on this layout through subList(1, size).
	 */
	public static Expression Method(String name, Expression object,
			List<Expression> params, String source, int pos) {
		Expression result = new Expression(ExpressionType.Method, name, source,
				pos);
		result.children.add(object);
		result.children.addAll(params);

		return result;
	}

	public static Expression Property(String name, Expression object,
			List<Expression> conditions, String source, int pos) {
		Expression result = new Expression(ExpressionType.Property, name,
				source, pos);
		result.children.add(object);
		result.children.addAll(conditions);

		return result;
	}

	/**
	 * value holds the type names read by typeLimit, and attrs become the children evaluated once
	 * per type.
	 */
	public static Expression TypeLimit(List<String> names,
			List<Expression> attrs, String source, int pos) {
		Expression result = new Expression(ExpressionType.TypeLimit, names,
				source, pos);
		result.children = attrs;

		return result;
	}

	public static Expression Group(List<Expression> alias, String source,
			int pos) {
		Expression result = new Expression(ExpressionType.Group, null, source,
				pos);
		result.children = alias;
		return result;
	}

	public static Expression Array(List<Expression> array, String source,
			int pos) {
		Expression result = new Expression(ExpressionType.Array, null, source,
				pos);
		result.children = array;
		return result;
	}
}
