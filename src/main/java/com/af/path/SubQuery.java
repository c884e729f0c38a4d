/*
 * Models a query over entity tables as a tree of SubQuery nodes, turns that tree into one SQL
 * statement, runs it, and folds the flat rows back into nested maps. Nodes are built with
 * createSubQuery, addField and addAllFields, then reshaped by procUnionSubQuery, procAggregateSub,
 * removeNullSelect and split. execute then numbers the typed columns, renders SQL through getSql,
 * toSelect, toWhere, toOn and toOrder, and passes each row down the tree. All nodes share one
 * Delegate, which supplies the ID counter, table metadata, the stack of queries that expressions
 * are evaluated against, and the SQL runner. computeFieldCols must run before any typed column
 * name is built, because those names depend on each TypeGarther's start offset.
 */
package com.af.path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each node is one table reached along a property path: children are left-joined to it, while
 * conditionSub is a separate chain used as its filtered FROM source.
 */
public class SubQuery {

    /**
     * This constructor leaves ID at 0 and entity null; only the private constructor draws a fresh
     * ID from the delegate.
     */
    public SubQuery ( Delegate delegate ) { this.delegate = delegate; }

    private SubQuery ( String entity, Delegate delegate ) {
        this.entity = entity;
        this.delegate = delegate;
        // The post-increment takes the current counter and then bumps it, so with IDS at 3 this
        // node gets 3 and the next one gets 4; the ID becomes part of every alias such as entity +
        // ID.
        this.ID = this.delegate.IDS ++;
    }

    public String entity;
    public String tableName;
    public boolean isUnionSubQuery = false;
    protected boolean isSubClass = false;
    protected boolean isSuperClass = false;
    /**
     * A nested node whose SQL becomes this node's FROM source in getSelfSql; it is set by
     * createConditionSub.
     */
    protected SubQuery conditionSub = null;
    protected String foreignKey = null;
    public List<SubQuery> children = new ArrayList<SubQuery>();
    protected List<Expression> conditions = new ArrayList<Expression>();
    public List<Expression> groups = new ArrayList<Expression>();
    public List<Expression> orders = new ArrayList<Expression>();
    /**
     * Maps an alias to either a String or an Expression; getValue turns the value into select
     * text.
     */
    protected Map<String, Object> fields = new HashMap<String, Object>();
    public SubQuery parent;
    public Type type;
    public Delegate delegate;
    public int ID;
    /**
     * Holds the object currently being assembled while split walks the rows; it is compared with
     * each row's key to tell when a new object starts.
     */
    public Map<String, Object> obj = null;
    protected SumSubQuery aggregateSub = null;
    /**
     * Marks a branch whose columns go into the result maps; split only descends into output
     * children.
     */
    protected boolean isOutput = false;
    /**
     * The expression that created this node, which getSubQuery uses for lookup.
     */
    protected Expression exp = null;

    /**
     * Keyed by type name; each TypeGarther lists the plain property columns of that type in order,
     * and after computeFieldCols also holds the start offset and subtree length used to name those
     * columns by position.
     */
    protected Map<String, TypeGarther> fieldTypes = new HashMap<String, TypeGarther>();

    /**
     * Gets a fresh ID, fresh TypeGarther copies and recursively cloned children re-parented to the
     * copy, but fields, conditions, orders and groups remain the very same objects as the source
     * because Clone goes through copyFrom. procSelfUnionSubQuery uses this to hand each subclass
     * its own copy of a superclass association.
     */
    protected SubQuery deepClone () {
        SubQuery obj = Clone();
        obj.ID = delegate.IDS ++;
        Map<String, TypeGarther> fields = new HashMap<String, TypeGarther>();
        for (String key : fieldTypes.keySet()) {
            TypeGarther type = fieldTypes.get(key);
            fields.put(key, type.Clone());
        }
        obj.fieldTypes = fields;
        List<SubQuery> querys = new ArrayList<SubQuery>();
        for (SubQuery query : children) {
            SubQuery query2 = query.deepClone();
            query2.parent = obj;
            querys.add(query2);
        }
        obj.children = querys;

        return obj;
    }

    /**
     * The copy keeps the same ID (copyFrom copies it) and has no parent and an empty children
     * list, so split can give several copies of one node different children.
     */
    protected SubQuery Clone () {
        SubQuery obj = new SubQuery(delegate);
        obj.copyFrom(this);
        return obj;
    }

    /**
     * parent and children are not taken over, and the collections are assigned by reference, so
     * adding a condition to one copy adds it to the other as well.
     */
    protected void copyFrom ( SubQuery obj ) {
        this.ID = obj.ID;
        this.entity = obj.entity;
        this.tableName = obj.tableName;
        this.foreignKey = obj.foreignKey;
        this.fields = obj.fields;
        this.fieldTypes = obj.fieldTypes;
        this.conditionSub = obj.conditionSub;
        this.conditions = obj.conditions;
        this.orders = obj.orders;
        this.groups = obj.groups;
        this.type = obj.type;
        this.aggregateSub = obj.aggregateSub;
        this.isOutput = obj.isOutput;
        this.exp = obj.exp;
        this.isSubClass = obj.isSubClass;
        this.isSuperClass = obj.isSuperClass;
        this.isUnionSubQuery = obj.isUnionSubQuery;
    }

    /**
     * Carries the path information onto an aggregate node so that it can take this node's place in
     * procAggregateSub; the ID, fields and groups of the aggregate stay its own.
     */
    protected void copyTo ( SumSubQuery obj ) {
        obj.entity = this.entity;
        obj.tableName = this.tableName;
        obj.foreignKey = this.foreignKey;
        obj.conditionSub = this.conditionSub;
        obj.conditions = this.conditions;
        obj.orders = this.orders;
        obj.type = this.type;
        obj.isOutput = this.isOutput;
        obj.exp = this.exp;
    }

    /**
     * Two nodes count as equal when entity and ID both match; a null argument gives false.
     * getSelfSql and toOn use this to recognise the parent's aggregateSub.
     */
    public boolean equals ( SubQuery query ) {
        if (query == null) return false;
        return this.entity.equals(query.entity) && this.ID == query.ID;
    }

    public void Add ( SubQuery query ) {
        this.children.add(query);
        query.parent = this;
    }

    /**
     * Only replaces an alias that already exists; unknown keys are ignored.
     */
    public void setField ( String key, String value ) {
        if (this.fields.containsKey(key)) {
            this.fields.put(key, value);
        }
    }

    /**
     * Handles three cases. A SubQuery value only marks that node, and each child of a union, as
     * output, and nothing is stored. An Identy expression files the key under its property type's
     * TypeGarther so that its column is later named by position. Anything else is stored directly
     * under the alias.
     */
    public void addField ( String key, Object val, ExpressionType type ) {

        if (val instanceof SubQuery) {
            SubQuery query = (SubQuery)val;
            query.isOutput = true;
            if (query.isUnionSubQuery || query instanceof UnionSubQuery) {
                for (SubQuery sub : query.children) {
                    sub.isOutput = true;
                }
            }
            return;
        }

        if (type != null && type.equals(ExpressionType.Identy)) {
            Type t = getType(key);

            TypeGarther fs = getFieldByType(t.name);
            fs.fields.add(key);
            return;
        }
        this.fields.put(key, val);
    }

    /**
     * Creates an empty entry on first use, so merely calling this makes fieldTypes non-empty;
     * removeNullSelect tests that size, and computeFieldCol calls this for every type.
     */
    protected TypeGarther getFieldByType ( String t ) {
        if (!this.fieldTypes.containsKey(t)) {
            TypeGarther fs = new TypeGarther(t);
            this.fieldTypes.put(t, fs);
        }
        return this.fieldTypes.get(t);
    }

    public Map<String, Object> getFields () {
        return this.fields;
    }

    /**
     * Creates the aggregate child only once and returns the same node afterwards; it copies the
     * path information so that getTableName and getForeignKey resolve as they do for this node.
     */
    public SumSubQuery getAggregateQuery () {
        if (this.aggregateSub == null) {
            this.aggregateSub = new SumSubQuery(this.delegate);
            this.aggregateSub.entity = this.entity;
            this.aggregateSub.type = this.type;
            this.aggregateSub.tableName = this.tableName;
            this.aggregateSub.foreignKey = this.foreignKey;
            this.Add(this.aggregateSub);
        }

        return this.aggregateSub;
    }

    /**
     * Pushes a new node onto the front of the condition chain: after two calls this.conditionSub
     * is B and B.conditionSub is A, so A, the first created, ends up innermost and B selects from
     * A's SQL.
     */
    protected SubQuery createConditionSub () {

        SubQuery sub = new SubQuery(this.entity, this.delegate);
        sub.type = this.type;
        sub.tableName = this.tableName;
        sub.foreignKey = this.foreignKey;

        if (this.conditionSub != null) {
            this.conditionSub.parent = sub;
            sub.conditionSub = this.conditionSub;
        }

        sub.parent = this;
        this.conditionSub = sub;
        return sub;
    }

    /**
     * Looks up table metadata by this node's tableName and then the property; the root yields
     * null, while an unknown table or property throws a RuntimeException.
     */
    public Type getType ( String name ) {
        if (this instanceof RootSubQuery) return null;
        Map<String, Object> cm = delegate.types.get(this.tableName);
        if (cm == null) throw new RuntimeException("未找到实体:" + this.tableName);
        Type type = ClassHelper.getType(cm, name);
        if (type != null) return type;

        throw new RuntimeException(this.tableName + "没有" + name + "属性");
    }

    /**
     * Needs parent to be set first, which is why createSubQuery calls Add before init; type must
     * be resolved before getTableName, which reads it.
     */
    protected void init () {
        this.type = this.parent.getType(this.entity);
        this.tableName = this.getTableName();
        this.foreignKey = this.getForeignKey();
    }

    /**
     * Returns null for a property that is not an association; on the root the name is returned
     * unchanged.
     */
    public String getAssociationName ( String name ) {
        if (this instanceof RootSubQuery) return name;
        Type type = this.getType(name);

        if (!type.isAssociation) return null;
        return type.associationName;
    }

    public List<String> getEntities () {
        return ClassHelper.getExtendClass(this.tableName, this.delegate.types);
    }

    /**
     * Tables already on this node's ancestor path, this node included, are dropped. If none remain
     * this node is returned unchanged; otherwise it is flagged as a union and gets one subclass
     * child per remaining table. For example, tables [Order, SpecialOrder] on a node whose table
     * is Order leave one child, SpecialOrder.
     */
    private SubQuery createSubQuery ( List<String> types ) {

        types = removeCreated(types);

        if (types.size() == 0) return this;

        SubQuery sub = this.toUnionSubQuery();

        for (String type : types) {
            SubQuery query = new SubQuery(this.entity, this.delegate);
            query.tableName = type;
            query.type = sub.type;
            query.isOutput = sub.isOutput;
            query.isSubClass = true;
            sub.Add(query);
        }

        return sub;
    }

    /**
     * Walks from this node up through every parent, comparing table names.
     */
    private boolean isCreated ( String tableName ) {
        SubQuery parent = this;
        while (parent != null) {
            if (parent.tableName != null && parent.tableName.equals(tableName)) return true;
            parent = parent.parent;
        }
        return false;
    }

    /**
     * Modifies the list passed in and returns that same list.
     */
    private List<String> removeCreated ( List<String> tables ) {
        List<String> created = new ArrayList<>();
        for (String table : tables) {
            if (this.isCreated(table)) {
                created.add(table);
            }
        }

        tables.removeAll(created);
        return tables;
    }

    /**
     * Checks direct children first, then this node's conditionSub, then searches each child's
     * subtree depth-first; this node's own exp is never compared.
     */
    public SubQuery getSubQuery ( Expression exp) {

        for (SubQuery sub : this.children) {
            if (exp.equals(sub.exp)) return sub;
        }

        if (this.conditionSub != null && exp.equals(this.conditionSub.exp)) return this.conditionSub;

        for (SubQuery sub : this.children) {
            SubQuery query = sub.getSubQuery(exp);
            if (query != null) return query;
        }

        return null;
    }

    /**
     * "super" never counts as already created, so a super path can always be added.
     */
    private boolean isFieldCreated ( String name ) {
        if (name.equals("super")) return false;
        String tableName = this.getTableName(name);

        return isCreated(tableName);
    }

    /**
     * Returns null only when exp is null and the association's table is already on the path, which
     * stops addAllFields from recursing around a cycle; callers must handle that null. With a
     * non-null exp a node is always created.
     */
    public SubQuery createSubQuery ( String name, Expression exp ) {

        if (exp == null && this.isFieldCreated(name)) return null;

        SubQuery sub = new SubQuery(name, this.delegate);
        this.Add(sub);
        sub.init();
        sub.exp = exp;
        return sub;
    }

    /**
     * The new child keeps this node's type instead of resolving its own, and foreignKey stays null
     * so that getForeignKey resolves it later.
     */
    public SubQuery createLimitSubQuery ( String name, String type ) {

        SubQuery query = new SubQuery(name, this.delegate);
        query.tableName = type;
        query.type = this.type;
        query.isOutput = this.isOutput;
        query.isSubClass = true;
        this.Add(query);

        return query;
    }

    /**
     * Only sets the flag; procSelfUnionSubQuery later replaces the node with a UnionSubQuery.
     */
    public SubQuery toUnionSubQuery () {
        this.isUnionSubQuery = true;
        return this;
    }

    /**
     * The UnionSubQuery copies this node, ID included, and Add re-parents every child to it.
     * Children that are not subclass tables are taken out, and each subclass child receives a deep
     * copy of each of them, carrying isSuperClass through copyFrom, plus the union's own fields
     * and typed fields without duplicates. For example, children S1, S2 and association X leave
     * the union with S1 and S2, each holding its own copy of X with new IDs.
     */
    private SubQuery procSelfUnionSubQuery () {
        if (this.isUnionSubQuery) {
            UnionSubQuery union = new UnionSubQuery(this.delegate);
            union.copyFrom(this);
            for (SubQuery sub : this.children) {
                union.Add(sub);
            }

            List<SubQuery> subs = new ArrayList<>();
            for (SubQuery sub : union.children) {
                if (!sub.isSubClass) {
                    sub.isSuperClass = true;
                    subs.add(sub);
                }
            }

            union.children.removeAll(subs);
            for (SubQuery sub : union.children) {
                for (SubQuery query : subs) {
                    sub.Add(query.deepClone());
                }
                // 父类自己的字段也给每个子类
                sub.fields.putAll(union.fields);
                for (TypeGarther garther : union.fieldTypes.values()) {
                    List<String> fields = sub.getFieldByType(garther.type).fields;
                    for (String field : garther.fields) {
                        if (!fields.contains(field)) fields.add(field);
                    }
                }
            }
            return union;
        }

        return this;
    }

    /**
     * Replacements are gathered in a map first so that children is not modified while it is being
     * iterated; each union is appended at the end, which changes child order, and the recursion
     * then also processes the new unions' children. The conditionSub chain is not visited.
     */
    public void procUnionSubQuery () {
        Map<SubQuery, SubQuery> unions = new HashMap<>();
        for (SubQuery sub : this.children) {
            SubQuery union = sub.procSelfUnionSubQuery();
            if (union instanceof UnionSubQuery) unions.put(sub, union);
        }

        for (SubQuery sub : unions.keySet()) {
            this.children.remove(sub);
            this.Add(unions.get(sub));
        }

        for (SubQuery sub : this.children) {
            sub.procUnionSubQuery();
        }
    }

    /**
     * Plain properties are added as Identy typed fields. Associations become output children only
     * when recursive is set, and are otherwise skipped. If createSubQuery leaves the node with
     * children, the fields go to each of those children rather than to the node itself.
     */
    public void addAllFields ( boolean recursive ) {
        List<String> types = this.getEntities();
        SubQuery sub = this.createSubQuery(types);

        List<SubQuery> subs = new ArrayList<>();
        if (sub.children.size() > 0) {
            subs = sub.children;
        } else {
            subs.add(sub);
        }

        for( SubQuery query : subs ) {
            for (String field : ClassHelper.getFieldNames(query.tableName, this.delegate.types)) {
                Type subType = query.getType(field);
                if (subType.isAssociation) {
                    if (recursive) {
                        SubQuery child = query.createSubQuery(field, null);
                        if (child != null) {
                            query.addField(null, child, null);
                            child.addAllFields(true);
                        }
                    }
                    continue;
                }
                query.addField(field, field, ExpressionType.Identy);
            }
        }
    }

    /**
     * Returns the association's target table, or null for a plain property or on the root.
     */
    private String getTableName ( String entity ) {
        Type type = this.getType(entity);
        if (type != null && type.isAssociation) {
            return type.associationName;
        }

        return null;
    }

    /**
     * The rules are checked in order: "super" reuses the parent's table, a direct child of the
     * root uses its entity as the table name, an aggregate reuses its parent's table, and
     * otherwise the association target is used, with a non-association type throwing.
     */
    protected String getTableName () {

        if (this.entity.equals("super")) return this.parent.tableName;

        if (this.parent instanceof RootSubQuery) return this.entity;

        if (this instanceof SumSubQuery) return this.parent.tableName;

        Type type = this.type;
        if (!type.isAssociation) { throw new RuntimeException("不支持的类型:" + type); }
        return type.associationName;
    }

    /**
     * A childless-of-fields node is removed together with its whole subtree, including any
     * aggregate below it; unions are kept. Entries created by getFieldByType count as content, so
     * running computeFieldCols first would keep every node.
     */
    public void removeNullSelect () {
        List<SubQuery> removes = new ArrayList<>();
        for (SubQuery sub : this.children) {
            if (sub.fields.size() == 0 && sub.fieldTypes.size() == 0 && !(sub instanceof UnionSubQuery)) {
                removes.add(sub);
            }
        }

        this.children.removeAll(removes);

        for (SubQuery sub : this.children) {
            sub.removeNullSelect();
        }
    }

    /**
     * Handles children whose single child is a SumSubQuery. If the child has no fields of its own,
     * the aggregate takes its path information and replaces it. If the child has fields and the
     * aggregate has groups, or this is the root, the aggregate also takes over the fields and
     * typed fields. Replacements are collected first to avoid changing children mid-iteration, and
     * then children and conditionSub are processed recursively.
     */
    public void procAggregateSub () {
        List<SubQuery> removed = new ArrayList<>();
        for (SubQuery sub : this.children) {
            if (sub.children.size() == 1 && sub.children.get(0) instanceof SumSubQuery && sub.fields.size() == 0
                    && sub.fieldTypes.size() == 0) {
                SumSubQuery child = (SumSubQuery)sub.children.get(0);
                sub.copyTo(child);
                removed.add(child);
            } else if (sub.children.size() == 1 && sub.children.get(0) instanceof SumSubQuery
                    && (sub.children.get(0).groups.size() > 0 || this instanceof RootSubQuery)) {
                // 最外层只有求和时，不分组也对全部行求和
                SumSubQuery child = (SumSubQuery)sub.children.get(0);
                sub.copyTo(child);
                child.fields = sub.fields;
                child.fieldTypes = sub.fieldTypes;
                removed.add(child);
            }

        }

        for (SubQuery sub : removed) {
            // sub.parent still points at the node being replaced here, so the removal must come
            // before Add re-parents the aggregate.
            this.children.remove(sub.parent);
            this.Add(sub);
        }

        for (SubQuery sub : this.children) {
            sub.procAggregateSub();
        }

        if (this.conditionSub != null) {
            this.conditionSub.procAggregateSub();
        }
    }

    // Splits the tree into several queries so that no query joins two output one-to-many branches
    public List<SubQuery> split () {
        // A leaf returns a copy of itself. Otherwise each piece split from a child is attached to
        // the first existing copy of this node it does not conflict with, or else starts a new
        // copy. For example, two output one-to-many children A and B give two queries: A lands in
        // the first copy, and B conflicts with A and gets a second.
        List<SubQuery> queries = new ArrayList<>();

        if (this.children.size() == 0) {
            SubQuery sub = this.Clone();
            queries.add(sub);
            return queries;
        }

        for (SubQuery sub : this.children) {
            List<SubQuery> childs = sub.split();

            for (SubQuery child : childs) {
                boolean isConflict = true;
                for (SubQuery already : queries) {
                    if (!isChildConflict(already, child)) {
                        isConflict = false;
                        already.Add(child);
                        break;
                    }
                }

                if (isConflict) {
                    SubQuery self = this.Clone();
                    self.Add(child);
                    queries.add(self);
                }
            }
        }

        return queries;
    }

    /**
     * Sets sub.parent before checking, even when a conflict is found, because isOneToMany returns
     * false for a node with no parent.
     */
    private static boolean isChildConflict ( SubQuery parent, SubQuery sub ) {

        sub.parent = parent;

        for (SubQuery child : parent.children) {
            if (isConflict(child, sub)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tests two against one and then against every descendant of one.
     */
    private static boolean isConflict ( SubQuery one, SubQuery two ) {
        if (isOneConflict(one, two)) return true;

        for (SubQuery sub : one.children) {
            if (isConflict(sub, two)) return true;
        }

        return false;
    }

    /**
     * Reports a conflict when one, together with two or any descendant of two, are both output
     * one-to-many nodes; with isConflict this covers every pair across both subtrees.
     */
    private static boolean isOneConflict ( SubQuery one, SubQuery two ) {

        if (one.isOneToMany() && one.isOutput && two.isOneToMany() && two.isOutput) {
            return true;
        }

        for (SubQuery sub : two.children) {
            if (isOneConflict(one, sub)) return true;
        }

        return false;
    }

    /**
     * computeFieldCols has to come first because getSql and the row mapping both name typed
     * columns by offset; the order clause goes after where and group by, and every exception is
     * rethrown as a RuntimeException.
     */
    public List<Map<String, Object>> execute () {
        try {
            this.computeFieldCols();
            String sql = this.getSql();
            String order = this.toOrder();
            if (!order.equals("")) {
                sql += (" order by " + order);
            }
            List<Map<String, Object>> result = this.delegate.sqlRunner.queryToList(sql);
            result = this.split(result);
            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void computeFieldCols () {

        // Numbering restarts at 0 for each type, so every type's columns are counted independently
        // across the whole tree.
        for (String type : ClassHelper.getTypes()) {
            this.computeFieldCol(type, 0);
        }
    }

    /**
     * Numbers columns in pre-order: the node's own fields take start to start+n-1, then each child
     * follows in turn, then the conditionSub; the return value is the subtree total. For example,
     * with start 0, two own fields and one child with three, the child starts at 2 and len is 5.
     */
    protected int computeFieldCol ( String type, int start ) {

        TypeGarther garther = this.getFieldByType(type);
        garther.start = start;
        int len = this.fieldTypes.get(garther.type).fields.size();

        for (SubQuery sub : this.children) {
            len += sub.computeFieldCol(type, start + len);
        }

        if (this.conditionSub != null) len += this.conditionSub.computeFieldCol(type, start + len);
        garther.len = len;
        return len;
    }


    /**
     * Reverse lookup over the alias map: the first entry whose value equals exp gives its column
     * alias; null when none matches.
     */
    public String getFieldName ( Expression exp ) {
        for (Map.Entry<String, Object> entry : this.fields.entrySet()) {
            if (entry.getValue().equals(exp)) {
                return this.getFieldName(entry.getKey());
            }
        }

        return null;
    }

    /**
     * A plain field gives entity + ID + "_" + field, e.g. entity "orders", ID 2, field "total"
     * gives "orders2_total". A typed field gives the type prefix plus its position, e.g. index 1
     * with start 4 gives prefix + 5. Otherwise the raw name is returned, though getType throws
     * first for an unknown property.
     */
    protected String getFieldName ( String field ) {
        if (this.fields.containsKey(field)) return entity + this.ID + "_" + field;

        Type type = this.getType(field);

        TypeGarther garther = this.fieldTypes.get(type.name);
        if (garther != null && garther.fields.contains(field)) {
            int index = garther.fields.indexOf(field);
            return ClassHelper.getTypeString(type.name) + (index + garther.start);
        }

        return field;
    }

    public String toGroup () {
        StringBuilder result = new StringBuilder();
        // Each expression is evaluated with this node pushed on the delegate's query stack and
        // popped afterwards; null results are left out.
        for (Expression exp : groups) {
            this.delegate.queries.push(this);
            String str = (String)exp.invoke2(this);
            this.delegate.queries.pop();

            if (str != null) {
                StringHelper.join(result, str);
            }
        }

        return result.toString();
    }

    /**
     * An order string ending in "_desc" has those five characters removed and is sorted
     * descending, e.g. "total_desc" becomes the alias of total followed by desc.
     */
    protected String toOrder () {
        String result = "";

        for (Expression exp : orders) {
            exp.delegate.queries.push(this);
            String s = (String)exp.invoke2(this);
            exp.delegate.queries.pop();

            if (s.endsWith("_desc")) {
                result += "," + this.getFieldName(s.substring(0, s.length() - 5)) + " desc";
            } else {
                result += "," + this.getFieldName(s);
            }
        }

        // Adding the id alias for top-level and one-to-many nodes keeps each object's rows next to
        // each other, which split relies on, because it starts a new object whenever the key
        // differs from the previous row's.
        if ((this.parent == null || this.isOneToMany()) && !(this.parent instanceof UnionSubQuery)
                && this.groups.size() == 0 && !(this instanceof SumSubQuery)) {
            String idName = this.entity + this.ID + "_" + this.getKey();
            result += ("," + idName);
        }

        for (SubQuery sub : this.children) {
            String str = sub.toOrder();
            if (!str.equals("")) result += ("," + str);
        }

        if (result.equals("")) return result;

        return result.substring(1);
    }

    /**
     * Each child is left-joined as a derived table aliased entity + ID, with "g_" in front for
     * aggregates to match the names toOn uses; where follows the joins, and aggregates add group
     * by on the foreign key plus their group expressions.
     */
    protected String getSql () {

        String sql = this.getSelfSql();
        String result = "";
        for (SubQuery sub : this.children) {
            String subSql = sub.getSql();
            String join = sub.toOn();

            if (sub instanceof SumSubQuery) {
                result += (" left join (" + subSql + ") g_" + sub.entity + sub.ID + " on " + join);
            } else {
                result += (" left join (" + subSql + ") " + sub.entity + sub.ID + " on " + join);
            }
        }

        result = sql + result + this.toWhere();
        if (this instanceof SumSubQuery) {
            String foreignkey = this.getForeignKey();
            StringBuilder builder = new StringBuilder(foreignkey);
            String append = this.toGroup();
            StringHelper.join(builder, append);

            if (builder.length() != 0) result += (" group by " + builder.toString());
        }

        return result;
    }

    /**
     * A stored foreignKey wins; children of the root have none; under a union the union's key is
     * used; otherwise it is looked up from the parent table and entity, and a missing parent table
     * name throws.
     */
    protected String getForeignKey () {

        if (this.foreignKey != null) return this.foreignKey;

        if (this.parent == null || this.parent instanceof RootSubQuery) {
            return null;
        } else {
            if (this.parent instanceof UnionSubQuery) return this.parent.getForeignKey();
            if (this.parent.tableName == null) {
                throw new RuntimeException(this.entity + "的父表名为空!");
            }
            return ClassHelper.getForeignKey(this.parent.tableName, this.entity, this.delegate.types);
        }
    }

    /**
     * The filtered source is aliased with the plain tableName so that column references stay
     * unchanged. A parent's aggregate reuses the parent's condition source so that it covers the
     * same filtered rows.
     */
    private String getSelfSql () {
        String select = this.toSelect(null);
        String result = "select " + select + " from ";
        if (this.conditionSub != null) {
            result += ("(" + this.conditionSub.getSql() + ") " + this.tableName);
        } else if (this.parent != null && this.equals(this.parent.aggregateSub) && this.parent.conditionSub != null) {
            result += ("(" + this.parent.conditionSub.getSql() + ") " + this.tableName);
        } else {
            result += this.tableName;
        }

        return result;
    }

    protected String toWhere () {
        String result = "";

        // Each condition is rendered with this node on the query stack, and the results are joined
        // with " and ".
        for (Expression exp : this.conditions) {
            exp.delegate.queries.push(this);
            String s = (String)exp.invoke2(this);
            exp.delegate.queries.pop();

            if (!result.equals("")) {
                result += " and ";
            }
            result += s;
        }

        if (!result.equals("")) result = " where " + result;
        return result;
    }

    /**
     * For one-to-many, the parent's id column from its metadata is matched to the child's c_ or g_
     * foreign-key alias written by toSelfSelect, e.g. entity "items", ID 3, key "order_id" gives
     * parent.id = items3.c_items3_order_id; the parent's own aggregate joins on the parent's
     * foreign key instead. Otherwise the parent's foreign key is matched to the child's id alias.
     */
    private String toOn () {

        String tableName = this.parent.tableName;
        Map<String, Object> cm = this.delegate.types.get(tableName);
        String foreignkey = this.getForeignKey();
        Type t = this.type;

        if (t.isOneToMany) {
            String key = (String)cm.get("idColName");
            if (this instanceof SumSubQuery) {
                if (this.equals(this.parent.aggregateSub))
                    return this.parent.tableName + "." + foreignkey + "=g_" + this.entity + this.ID + ".g_" + this.entity
                            + this.ID + "_" + foreignkey;
                return this.parent.tableName + "." + key + "=g_" + this.entity + this.ID + ".g_" + this.entity + this.ID
                        + "_" + foreignkey;
            }

            return this.parent.tableName + "." + key + "=" + this.entity + this.ID + ".c_" + this.entity + this.ID + "_"
                    + foreignkey;
        } else {
            String id = this.getKey();
            return this.parent.tableName + "." + foreignkey + "=" + this.entity + this.ID + "." + this.entity + this.ID
                    + "_" + id;
        }
    }

    /**
     * With isSelf the column is selected from the node's own table as "name alias"; otherwise only
     * the alias is repeated, since the joined derived table already exposes it.
     */
    private String toTypeSelfSelect ( String type, boolean isSelf ) {

        String result = "";

        TypeGarther garther = this.getFieldByType(type);

        for (String name : garther.fields) {
            if (isSelf) result += ("," + name + " " + this.getFieldName(name));
            else result += ("," + this.getFieldName(name));
        }

        if (result.equals("")) return result;
        return result.substring(1);
    }

    protected String toTypeSelect ( String type, boolean isSelf ) {
        StringBuilder result = new StringBuilder();
        String str = this.toTypeSelfSelect(type, isSelf);
        StringHelper.join(result, str);

        for (SubQuery query : children) {

            // Ungrouped aggregates outside a condition contribute no typed columns here.
            if (!query.isInCondition() && query instanceof SumSubQuery && query.groups.size() == 0) continue;
            str = query.toTypeSelect(type, false);
            StringHelper.join(result, str);
        }

        return result.toString();
    }

    /**
     * Qualifies the alias with the derived table alias of the given node; aggregates return the
     * bare alias.
     */
    protected String getFieldName ( SubQuery parent, String name ) {
        if (this instanceof SumSubQuery) { return this.getFieldName(name); }

        return parent.entity + parent.ID + "." + this.getFieldName(name);
    }

    /**
     * A non-null put replaces every column with "put alias"; otherwise the alias is qualified
     * through getFieldName(parent, …). The id alias is added except for aggregates and union
     * children.
     */
    protected String toSubSelfSelect ( String put, SubQuery parent ) {
        StringBuilder result = new StringBuilder();
        if (!this.delegate.contains(this)) {
            for (Map.Entry<String, Object> s : this.fields.entrySet()) {
                String name = this.getFieldName(parent, s.getKey());
                if (put != null) name = put + " " + this.getFieldName(s.getKey());

                StringHelper.join(result, name);
            }
        }

        if (!(this instanceof SumSubQuery) && !(this.parent instanceof UnionSubQuery)) {
            if (put == null) {
                String name = entity + this.ID + "_" + this.getKey();
                StringHelper.join(result, name);
            } else {
                String name = put + " " + entity + this.ID + "_" + this.getKey();
                StringHelper.join(result, name);
            }
        }

        return result.toString();
    }

    /**
     * The same parent is passed to the whole subtree, because each deeper level's columns are
     * already flattened into that child's derived table and must be read through its alias.
     */
    private String toSubSelect ( String put, SubQuery parent ) {

        StringBuilder result = new StringBuilder();
        String append;
        // 不输出的路径不选自己的列，但带出其下求和的列
        if (this.isOutput || this.isInCondition() || this instanceof SumSubQuery) {
            append = this.toSubSelfSelect(put, parent);
            StringHelper.join(result, append);
        }

        for (SubQuery sub : this.children) {
            append = sub.toSubSelect(put, parent);
            StringHelper.join(result, append);
        }

        return result.toString();
    }

    /**
     * Strings are used verbatim, and an Expression is evaluated with this node's delegate on the
     * query stack; null stays null, and any other type throws.
     */
    protected String getValue ( Object value ) {
        if (value == null) return null;

        if (value instanceof String) return (String)value;

        if (value instanceof Expression) {
            Expression exp = (Expression)value;
            exp.delegate = this.delegate;
            exp.delegate.queries.push(this);
            String result = (String)exp.invoke2(this);
            exp.delegate.queries.pop();

            return result;
        }

        throw new RuntimeException("属性值只能是表达式或者直接值");
    }

    /**
     * Emits the node's own fields, then every child's columns, then its id alias unless a field
     * already has the id name, and finally the g_ or c_ foreign-key alias that its parent's toOn
     * joins on; a non-null put replaces every expression.
     */
    protected String toSelfSelect ( String put ) {

        StringBuilder result = new StringBuilder();

        if (!this.delegate.contains(this)) {
            for (Map.Entry<String, Object> s : this.fields.entrySet()) {
                String alias = s.getKey();
                Object value = s.getValue();
                String exp = this.getValue(value);
                if (put != null) exp = put;
                String append = exp + " " + this.getFieldName(alias);
                StringHelper.join(result, append);
            }
        }

        for (SubQuery q : children) {
            String append = q.toSubSelect(put, q);
            StringHelper.join(result, append);
        }

        if (!(this instanceof SumSubQuery) && !(this.parent instanceof UnionSubQuery)) {
            String id = this.getKey();
            String str = put;
            if (put == null) str = id;
            if (!this.fields.containsKey(id)) {
                String append = str + " " + this.entity + this.ID + "_" + id;
                StringHelper.join(result, append);
            }
        }

        if (this.parent != null && !(this.parent instanceof UnionSubQuery)) {
            String foreignkey = this.getForeignKey();
            String str = put;
            if (put == null) str = foreignkey;
            if (this instanceof SumSubQuery) {
                String append = str + " g_" + this.entity + this.ID + "_" + foreignkey;
                StringHelper.join(result, append);
            } else if (this.isOneToMany()) {
                String append = str + " c_" + this.entity + this.ID + "_" + foreignkey;
                StringHelper.join(result, append);
            }
        }

        return result.toString();
    }

    protected String toSelect ( String put ) {

        // Union children let the union build their select list, and condition nodes select
        // distinct rows of the whole table.
        if (this.parent instanceof UnionSubQuery) {
            UnionSubQuery parent = (UnionSubQuery)this.parent;
            return parent.toSelect(this);
        } else if (this.parent != null && this.parent.conditionSub == this) {
            // 条件经过一对多时连接出的重复行只留一行
            return "distinct " + this.tableName + ".*";
        }

        StringBuilder result = new StringBuilder();

        String str = this.toSelfSelect(put);
        StringHelper.join(result, str);

        for (String t : ClassHelper.getTypes()) {
            str = this.toTypeSelect(t, true);
            StringHelper.join(result, str);
        }

        return result.toString();
    }

    /**
     * True only when a strict ancestor is a condition node; a condition node itself returns false.
     */
    private boolean isInCondition () {

        if (this.isCondition()) return false;

        SubQuery parent = this.parent;

        while (parent != null) {
            if (parent.isCondition()) return true;

            parent = parent.parent;
        }

        return false;
    }

    private boolean isCondition () {

        if (this.parent != null && this.parent.conditionSub == this) return true;

        return false;
    }

    public boolean isOneToMany () {

        // Direct children of the root and parentless nodes never count as one-to-many, whatever
        // their type says.
        if (this.parent == null || this.parent instanceof RootSubQuery) return false;

        return this.type != null && type.isOneToMany;
    }

    public String getKey () {
        return ClassHelper.getKey(this.tableName, this.delegate.types);
    }

    /**
     * Node state in obj carries over between rows, so the rows have to arrive in the order toOrder
     * sets.
     */
    private List<Map<String, Object>> split ( List<Map<String, Object>> list ) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> map : list) {
            this.split(map, result, this.parent);
        }
        return result;
    }

    protected void split ( Map<String, Object> map, List<Map<String, Object>> result, SubQuery parent ) {

        // Grouped nodes and a top-level aggregate produce one map per row: nested ones go into the
        // parent's list under entity, and a row whose values are all null, left over from a left
        // join with no match, is skipped there.
        if (this.groups.size() > 0 || this.parent == null && this instanceof SumSubQuery) {
            Map<String, Object> partial = this.getGroupPartial(map);
            // 在关联下分组时，分组放进上级对象的集合；没有子对象时左连接得到的全空一行不算
            List<Map<String, Object>> set = parent == null ? result : parent.getSet(this.entity);
            if (parent == null || Collections.frequency(partial.values(), null) < partial.size()) set.add(partial);
            return;
        }

        String key = this.getKey();

        String idName = this.getIdName();

        List<Map<String, Object>> children = null;

        if (parent != null && this.isOneToMany()) {
            children = parent.getSet(this.entity);
        }

        // A missing id means the left join found no match: one-to-many adds nothing, otherwise the
        // parent gets an explicit null entry.
        if (map.get(idName) == null) {
            if (this.isOneToMany()) return;
            parent.obj.put(this.entity, null);
            return;
        }

        // For example, rows (order 1, item 10), (order 1, item 11), (order 2, item 12) produce two
        // order maps, the first holding two items, because a new order map starts only when the
        // key changes.
        if (this.obj == null || !this.obj.get(key).equals(map.get(idName))) {

            this.obj = this.getPartial(map);
            // 新对象的子对象重新收集，不沿用上一个对象的
            for (SubQuery sub : this.children) {
                sub.obj = null;
            }

            if (parent != null) {
                if (this.isOneToMany()) {

                    children.add(this.obj);
                } else {
                    parent.obj.put(this.entity, this.obj);
                }
            } else {
                result.add(this.obj);
            }
        }
        for (SubQuery sub : this.children) {
            if (sub.isOutput) sub.split(map, result, this);
        }
    }

    /**
     * Creates the list under entity in the current object on first use.
     */
    protected List<Map<String, Object>> getSet ( String entity ) {
        List<Map<String, Object>> children = (List<Map<String, Object>>)this.obj.get(entity);
        if (children == null) {
            children = new ArrayList<Map<String, Object>>();
            this.obj.put(entity, children);
        }
        return children;
    }

    private String getIdName () {
        // Union children read their key under the union's alias.
        if (this.parent instanceof UnionSubQuery)
            return this.parent.entity + this.parent.ID + "_" + this.getKey();
        return this.entity + this.ID + "_" + this.getKey();
    }

    /**
     * Reads plain fields by entity + ID alias and typed fields by the positional name that
     * getFieldName produces.
     */
    private Map<String, Object> getGroupPartial ( Map<String, Object> map ) {
        Map<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : this.fields.entrySet()) {
            String name = this.entity + this.ID + "_" + entry.getKey();
            result.put(entry.getKey(), map.get(name));
        }

        for (TypeGarther garther : this.fieldTypes.values()) {
            for (String str : garther.fields) {
                // 名字与toTypeSelfSelect写入的一致
                result.put(str, map.get(this.getFieldName(str)));
            }
        }

        return result;
    }

    protected Map<String, Object> getPartial ( Map<String, Object> map ) {
        Map<String, Object> result = new HashMap<String, Object>();
        String id = this.getIdName();
        Object keyValue = map.get(id);

        // Without a key value no object is built and null is returned.
        if (keyValue == null) return null;

        result.put(this.getKey(), keyValue);

        // Children of a union record their own table under "type", so each result says which
        // subclass it came from.
        if (this.parent instanceof UnionSubQuery) {
            result.put("type", this.tableName);
        }

        for (Map.Entry<String, Object> entry : this.fields.entrySet()) {
            String name = this.entity + this.ID + "_" + entry.getKey();
            result.put(entry.getKey(), map.get(name));
        }

        for (TypeGarther garther : this.fieldTypes.values()) {
            int pos = 0;
            for (String str : garther.fields) {
                // Uses the same prefix + (start + position) naming as getFieldName, so
                // computeFieldCols must already have set start.
                String key = ClassHelper.getTypeString(garther.type) + (garther.start + pos);
                result.put(str, map.get(key));
                pos++;
            }
        }

        return result;
    }

    /**
     * Walks both lists in step and merges list's objects into result's; list must have at least as
     * many elements as result, or next() throws. Ungrouped aggregates are skipped, nested objects
     * and lists are merged recursively, and any other value is copied across.
     */
    protected void combine ( List<Map<String, Object>> result, List<Map<String, Object>> list ) {

        Iterator<Map<String, Object>> resultIterator = result.iterator();
        Iterator<Map<String, Object>> listIterator = list.iterator();

        while (resultIterator.hasNext()) {

            Map<String, Object> resultObj = resultIterator.next();
            Map<String, Object> listObj = listIterator.next();

            for (SubQuery sub : this.children) {

                if (sub instanceof SumSubQuery && sub.groups.size() == 0) continue;

                if (resultObj.get(sub.entity) instanceof Map) {
                    // 一对一的子对象，当作只有一个对象的列表合并
                    sub.combine(Collections.singletonList((Map<String, Object>)resultObj.get(sub.entity)),
                            Collections.singletonList((Map<String, Object>)listObj.get(sub.entity)));
                } else if (resultObj.get(sub.entity) instanceof List) {
                    sub.combine((List<Map<String, Object>>)resultObj.get(sub.entity),
                            (List<Map<String, Object>>)listObj.get(sub.entity));
                } else {
                    resultObj.put(sub.entity, listObj.get(sub.entity));
                }
            }
        }
    }

    @Override
    public String toString () {
        return this.toString(0);
    }

    /**
     * Prints a nested outline with four spaces per level, and lists the condition chain after the
     * children under a "condition:" label.
     */
    private String toString ( int level ) {

        String result = this.space(level) + this.toSelfString() + "[\n";

        for (SubQuery sub : this.children) {
            result += sub.toString(level + 1);
        }

        if (this.conditionSub != null) {
            result += (this.space(level + 1) + "condition:\n");
            result += this.conditionSub.toString(level + 1);
        }

        result += (this.space(level) + "]\n");

        return result;
    }

    /**
     * Shows the union and aggregate flags, entity + ID, the table, and the counts of conditions,
     * groups, orders, fields and types.
     */
    protected String toSelfString () {
        String isUnion = this.isUnionSubQuery ? "union: " : "";
        String unionClass = this instanceof UnionSubQuery ? "unionClass: " : "";
        String isSum = this instanceof SumSubQuery ? "sum: " : "";
        return isSum + unionClass + isUnion + this.entity + this.ID + "," + this.tableName + " conds: "
                + this.conditions.size() + " groups: " + this.groups.size() + " orders: " + this.orders.size()
                + " fiels: " + this.fields.size() + " types: " + this.fieldTypes.size();
    }

    private String space ( int level ) {

        String result = "";
        for (int i = 0; i < level; i ++) {
            result += "    ";
        }
        return result;
    }
}
