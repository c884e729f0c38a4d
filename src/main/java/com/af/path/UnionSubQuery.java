/*
 * Builds one SQL query that unions the rows of several child subqueries and keeps a type column on
 * each row so the rows can later be sent back to the right child. For each type, computeFieldCol
 * finds the widest child and records that width in maxLen. toSelect and toTypeSelect then pad
 * every branch with null columns up to that width, so every union branch has the same column list.
 * computeFieldCol must run for a type before those two methods read maxLen for it. getSql joins
 * the union to this table, or to conditionSub's SQL, so that order columns can be selected.
 */
package com.af.path;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnionSubQuery extends SubQuery
{
	/**
	 * For each type, the largest column count that any child needs, as filled in by
	 * computeFieldCol.
	 */
	private Map<String, Integer> maxLen = new HashMap<String, Integer>();

	public UnionSubQuery(Delegate delegate)
	{
		super(delegate);
	}

	@Override
	protected UnionSubQuery Clone()
	{
		UnionSubQuery result = new UnionSubQuery(delegate);
		result.copyFrom(this);
		return result;
	}

	@Override
	protected String toSubSelfSelect(String put, SubQuery parent)
	{
		// When put is given, such as "null", it goes in front of each column, so a branch that
		// does not belong to this union still emits the type and id columns as placeholders.
		String type = entity + ID + "_type";
		if (put != null)
			type = put + " " + type;
		String id = entity + ID + "_" + getKey();
		if (put != null)
			id = put + " " + id;
		StringBuilder result = new StringBuilder(type + "," + id);
		String append = toOrderSubSelect();
		StringHelper.join(result, append);
		return result.toString();
	}

	private String toSelect(SubQuery query, String type)
	{
		StringBuilder result = new StringBuilder();
		TypeGarther garther = query.getFieldByType(type);
		String append = query.toTypeSelect(type, true);
		StringHelper.join(result, append);
		int start = garther.len;
		// Adds null columns from garther.len up to maxLen. For example, with maxLen 3, len 1 and
		// start 5, the loop adds two null columns, numbered 6 and 7.
		for (int i = start; i < maxLen.get(type); i++)
		{
			append = "null " + ClassHelper.getTypeString(type) + (i + garther.start);
			StringHelper.join(result, append);
		}
		return result.toString();
	}

	@Override
	protected void split(Map<String, Object> map, List<Map<String, Object>> result, SubQuery parent)
	{

		String type = entity + ID + "_type";
		// The type column holds the table name that the branch put in, so only the child with a
		// matching tableName splits this row.
		String typeName = (String) map.get(type);
		// 一对多时，没有子对象的也给出空集合，同SubQuery.split
		if (parent != null && isOneToMany())
			parent.getSet(entity);
		if (typeName == null)
			return;
		for (SubQuery sub : children)
		{
			if (sub.tableName.equals(typeName))
				sub.split(map, result, parent);
		}
	}

	@Override
	protected String toTypeSelect(String type, boolean isSelf)
	{

		StringBuilder result = new StringBuilder();
		// For its own select the union adds no typed columns, while a parent lists maxLen columns
		// that start at garther.start.
		if (isSelf)
			return "";
		TypeGarther garther = getFieldByType(type);
		int max = maxLen.get(type);
		for (int i = 0; i < max; i++)
		{
			String append = ClassHelper.getTypeString(type) + (i + garther.start);
			StringHelper.join(result, append);
		}
		return result.toString();
	}

	protected String toSelect(SubQuery query)
	{
		StringBuilder result = new StringBuilder();
		// Each branch tags its rows with its table name as a literal value in the type column,
		// then selects the key and the foreign key under prefixed aliases.
		String append = "'" + query.tableName + "' " + entity + ID + "_type";
		StringHelper.join(result, append);
		String key = getKey();
		append = key + " " + entity + ID + "_" + key;
		StringHelper.join(result, append);
		String foreignkey = getForeignKey();
		append = foreignkey + " c_" + entity + ID + "_" + foreignkey;
		StringHelper.join(result, append);

		for (String type : ClassHelper.getTypes())
		{
			append = toSelect(query, type);
			StringHelper.join(result, append);
		}
		for (SubQuery sub : children)
		{
			// Only the branch's own child emits real columns, while every other child emits null
			// placeholders so the columns line up.
			if (sub.equals(query))
			{
				append = sub.toSelfSelect(null);
				StringHelper.join(result, append);
			}
			else
			{
				append = sub.toSelfSelect("null");
				StringHelper.join(result, append);
			}
		}
		return result.toString();
	}

	@Override
	public List<SubQuery> split()
	{
		// The i-th query from each child is added to the i-th union clone. If one child splits
		// into 2 queries and another into 3, the result has 3 unions, and the third holds only the
		// second child's third query.
		List<SubQuery> result = new ArrayList<SubQuery>();

		for (SubQuery sub : children)
		{
			List<SubQuery> queries = sub.split();
			int i = 0;
			for (SubQuery query : queries)
			{
				if (result.size() > i)
				{
					SubQuery c = result.get(i);
					c.Add(query);
				}
				else
				{
					UnionSubQuery newUnion = Clone();
					newUnion.Add(query);
					result.add(newUnion);
				}
				i++;
			}
		}
		return result;
	}

	@Override
	protected int computeFieldCol(String type, int start)
	{
		// Returns only the widest child's width, but garther.len also counts the conditionSub
		// columns that are placed after that width.
		int max = 0;
		for (SubQuery sub : children)
		{
			int len = sub.computeFieldCol(type, start);
			if (len > max)
			{
				max = len;
			}
		}
		maxLen.put(type, max);
		TypeGarther garther = getFieldByType(type);
		garther.start = start;
		int len = max;
		if (conditionSub != null)
		{
			len += conditionSub.computeFieldCol(type, start + len);
		}
		garther.len = len;
		return max;

	}

	private String toOrderSubSelect()
	{
		StringBuilder result = new StringBuilder();
		for (Expression exp : orders)
		{
			// Each order expression is evaluated with this query pushed onto the delegate's stack,
			// and the query is popped afterwards.
			exp.delegate.queries.push(this);
			String order = (String) exp.invoke2(this);
			exp.delegate.queries.pop();
			// The 5-character "_desc" suffix is removed, so "age_desc" selects the column entity +
			// ID + "_age".
			if (order.endsWith("_desc"))
			{
				// strip the "_desc" suffix
				String name = order.substring(0, order.length() - 5);
				StringHelper.join(result, entity + ID + "_" + name);
			}
			else
				StringHelper.join(result, entity + ID + "_" + order);
		}
		return result.toString();
	}

	private String toOrderSelect()
	{
		StringBuilder result = new StringBuilder();

		for (Expression exp : orders)
		{
			exp.delegate.queries.push(this);
			String order = (String) exp.invoke2(this);
			exp.delegate.queries.pop();
			if (order.endsWith("_desc"))
			{
				// strip the "_desc" suffix
				String name = order.substring(0, order.length() - 5);
				StringHelper.join(result, "p." + name + " " + entity + ID + "_" + name);
			}
			else
				StringHelper.join(result, "p." + order + " " + entity + ID + "_" + order);
		}
		return result.toString();
	}

	@Override
	protected String getSql()
	{
		// The children's SQL is chained with "union all", then wrapped as u and joined on the key
		// to p.
		String result = "";
		for (SubQuery sub : children)
		{
			String subSql = sub.getSql();
			if (!result.equals(""))
				result += " union all ";
			result += subSql;
		}
		String theId = getKey();
		StringBuilder sb = new StringBuilder("u.*");
		String select = StringHelper.join(sb, toOrderSelect()).toString();
		String from = toFrom();
		result = "select " + select + " from " + from
				+ " p join (" + result + ") u on p." + theId + "=u." + entity + ID + "_" + theId;
		return result;
	}

	private String toFrom()
	{
		String result = null;
		if (conditionSub != null)
			result = "(" + conditionSub.getSql() + ")";
		else
			result = tableName;
		return result;
	}

	@Override
	protected void combine(List<Map<String, Object>> result, List<Map<String, Object>> list)
	{
		for (SubQuery sub : children)
		{
			// Rows are grouped by their "type" value. If the existing result already has rows of
			// that type, the child merges them, and otherwise the new rows are appended.
			List<Map<String, Object>> subList = getDataByType(list, sub.tableName);
			List<Map<String, Object>> subResult = getDataByType(result, sub.tableName);
			if (subResult.size() > 0)
				sub.combine(subResult, subList);
			else
				result.addAll(subList);
		}
	}

	private List<Map<String, Object>> getDataByType(List<Map<String, Object>> list, String type)
	{
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		if (list == null)
			return result;
		for (Map<String, Object> map : list)
		{
			if (map.get("type").equals(type))
				result.add(map);
		}
		return result;
	}

	@Override
	protected String getFieldName(String field)
	{
		return entity + ID + "_" + field;
	}

	@Override
	public UnionSubQuery toUnionSubQuery()
	{
		return this;
	}

	@Override
	protected String toSelfString()
	{

		return "unionClass: " + entity + "," + tableName;
	}
}
