/*
 * Runs a compiled Expression tree. invoke stores the parameters where identifiers look them up,
 * attaches this delegate to every node, and lets the tree build a RootSubQuery. It then returns
 * whatever that root's run produces. The queries stack and the executed list are shared with the
 * SubQuery code during that build.
 */
package com.af.path;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;

public class Delegate {
	static Logger log = Logger.getLogger(Delegate.class);
	public int IDS = 1;

	public HashMap<String, HashMap<String, Object>> types = new HashMap<String, HashMap<String, Object>>();

	public ISqlRunner sqlRunner = null;
	public Stack<SubQuery> queries = new Stack<SubQuery>();

	public Map<String, Object> objectNames = new HashMap<String, Object>();

	public Delegate(Expression exp) {
		this.exp = exp;

	}

	private List<SubQuery> executed = new ArrayList<SubQuery>();

	private Expression exp;

	public Object invoke() {
		return invoke(new HashMap<String, Object>());
	}

	public Object invoke(Map<String, Object> params) {
		objectNames = params;
		putDelegate(exp);
		RootSubQuery root = new RootSubQuery(this);
		exp.invoke(root);
		System.out.println(root);
		return root.run();
	}

	/**
	 * 将delegate赋予每个表达式
	 * 
	 * @param parent
	 */
	private void putDelegate(Expression parent) {
		// Null children are skipped, so null slots such as a method without an object do not stop
		// the walk.
		parent.delegate = this;
		for (Expression child : parent.children) {
			if (child == null)
				continue;
			putDelegate(child);
		}
	}

	public Expression GetExpression() {
		return exp;
	}

	/**
	 * Matches queries by ID, not by object identity.
	 */
	public boolean contains(SubQuery query) {
		for (SubQuery sub : executed) {
			if (sub.ID == query.ID)
				return true;
		}
		return false;
	}

	/**
	 * Records the query and, recursively, every descendant, skipping any whose ID is already
	 * recorded while still visiting its children.
	 */
	public void putQuery(SubQuery query) {
		if (!contains(query))
			executed.add(query);
		for (SubQuery q : query.children) {
			putQuery(q);
		}
	}
}
