/*
 * Runs path queries against Example's database and compares the JSON results to expected arrays.
 * Most tests use check, which parses, invokes without parameters and compares. Others pass a
 * parameter map to invoke, or index rows by a key when the row order is not fixed. The expected
 * values follow from the rows in Example.SCHEMA.
 */
package com.af.path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * 在示例的数据库上，经Program、Delegate.invoke执行查询，检查返回的JSON
 */
public class PathTest {

	private static void check(String expected, String query) {
		// invoke is called with no parameters, and its result is cast to JSONArray.
		JSONArray actual = (JSONArray) Example.parse(query).invoke();
		// similar ignores key order inside objects but compares array elements in order, so the
		// row order is checked too.
		assertTrue(query + " gave " + actual, new JSONArray(expected).similar(actual));
	}

	@Test
	public void parseErrorMarksThePlace() {
		// The closing parenthesis is missing, so the error position is the end of the source and
		// the text after "<- " is empty.
		RuntimeException e = assertThrows(RuntimeException.class, () -> new Program("t_user.(name").parse());
		assertTrue(e.getMessage(), e.getMessage().endsWith("t_user.(name <- "));
	}

	@Test
	public void attributes() {
		// id is in every row although only name and age are selected.
		check("[{id:1,name:'alice',age:30},{id:2,name:'bob',age:25},{id:3,name:'carol',age:28},{id:4,name:'dave',age:22}]",
				"t_user.(name, age)");
	}

	@Test
	public void computedAliasedField() {
		// The alias follows the expression; alice's age 30 becomes a1 31.
		check("[{id:1,n:'alice',a1:31},{id:2,n:'bob',a1:26},{id:3,n:'carol',a1:29},{id:4,n:'dave',a1:23}]",
				"t_user.(name n, age + 1 a1)");
	}

	@Test
	public void conditions() {
		// and比or优先
		check("[{id:1,name:'alice'},{id:3,name:'carol'},{id:4,name:'dave'}]", "t_user[age > 26 and name != 'bob' or age < 23].(name)");
		check("[{id:1,name:'alice'},{id:4,name:'dave'}]", "t_user[age >= 30 or age <= 22].(name)");
		check("[{id:1,name:'alice'},{id:2,name:'bob'}]", "t_user[age in (25, 30)].(name)");
		check("[{id:3,name:'carol'}]", "t_user[name like 'c%'].(name)");
		// "= null" matches dave's null deptid; "!= null" in the next check gives the other three.
		check("[{id:4,name:'dave'}]", "t_user[deptid = null].(name)");
		check("[{id:1,name:'alice'},{id:2,name:'bob'},{id:3,name:'carol'}]", "t_user[deptid != null].(name)");
	}

	@Test
	public void not() {
		// not只取其后的一个比较
		check("[{id:1,name:'alice'},{id:2,name:'bob'},{id:4,name:'dave'}]", "t_user[age > 20 and not age > 26 or name = 'alice'].(name)");
		// Parenthesized, not excludes alice and carol (over 26) and bob, leaving dave.
		check("[{id:4,name:'dave'}]", "t_user[not (age > 26 or name = 'bob')].(name)");
	}

	@Test
	public void params() {
		Map<String, Object> params = new HashMap<String, Object>();
		// Names in the query that are not columns are read from this map: minAge 26 keeps alice 30
		// and carol 28.
		params.put("minAge", 26);
		params.put("who", "bob");
		assertTrue(new JSONArray("[{id:1,name:'alice'},{id:3,name:'carol'}]")
				.similar(Example.parse("t_user[age > minAge].(name)").invoke(params)));
		assertTrue(new JSONArray("[{id:2,name:'bob',age:25}]").similar(Example.parse("t_user[name = who].(name, age)").invoke(params)));
		assertTrue(new JSONArray("[{id:1,name:'alice'}]").similar(Example.parse("t_user[age in (minAge, 30)].(name)").invoke(params)));
	}

	@Test
	public void oneToMany() {
		// dave has no orders and gets an empty array rather than a missing key.
		check("[{id:1,name:'alice',orders:[{id:1,item:'book',amount:5},{id:2,item:'pen',amount:7}]},"
				+ "{id:2,name:'bob',orders:[{id:3,item:'book',amount:10}]},{id:3,name:'carol',orders:[{id:4,item:'cup',amount:3}]},"
				+ "{id:4,name:'dave',orders:[]}]", "t_user.(name, orders.(item, amount))");
		// The filter applies inside each user: amount > 6 keeps pen 7 and book 10; carol's cup 3
		// is dropped.
		check("[{id:1,name:'alice',orders:[{id:2,item:'pen'}]},{id:2,name:'bob',orders:[{id:3,item:'book'}]},"
				+ "{id:3,name:'carol',orders:[]},{id:4,name:'dave',orders:[]}]", "t_user.(name, orders[amount > 6].(item))");
	}

	@Test
	public void twoOneToManyBranches() {
		check("[{id:1,name:'alice',orders:[{id:1,item:'book'},{id:2,item:'pen'}],pets:[{id:1,name:'rex'},{id:3,name:'kit'}]},"
				+ "{id:2,name:'bob',orders:[{id:3,item:'book'}],pets:[{id:2,name:'tom'}]},"
				+ "{id:3,name:'carol',orders:[{id:4,item:'cup'}],pets:[]},{id:4,name:'dave',orders:[],pets:[]}]",
				"t_user.(name, orders.(item), pets.(name))");
		// 两个一对多在一对一的子对象下
		check("[{id:2,owner:{id:2,orders:[{id:3,item:'book'}],pets:[{id:2,name:'tom'}]}}]", "t_animal[id = 2].(owner.(orders.(item), pets.(name)))");
	}

	@Test
	public void oneToOne() {
		// dname是COL_STRING，与name各自编号
		check("[{id:1,name:'alice',dept:{id:1,dname:'dev'}},{id:2,name:'bob',dept:{id:2,dname:'sales'}},"
				+ "{id:3,name:'carol',dept:{id:1,dname:'dev'}},{id:4,name:'dave',dept:null}]", "t_user.(name, dept.(dname))");
		// 相邻的两个用户同属一个部门
		check("[{id:1,name:'alice',dept:{id:1,dname:'dev'}},{id:3,name:'carol',dept:{id:1,dname:'dev'}}]",
				"t_user[age > 26].(name, dept.(dname))");
		// 关联回到上级的表
		check("[{id:1,owner:{id:1,name:'alice',pets:[{id:1,name:'rex'},{id:3,name:'kit'}]}}]", "t_animal[id = 1].(owner.(name, pets.(name)))");
	}

	@Test
	public void propertyPath() {
		check("[{id:1,name:'alice',dn:'dev'},{id:2,name:'bob',dn:'sales'},{id:3,name:'carol',dn:'dev'},{id:4,name:'dave',dn:null}]",
				"t_user.(name, dept.dname dn)");
		// A condition can follow a one-to-one path; dev is dept 1, so alice and carol.
		check("[{id:1,name:'alice'},{id:3,name:'carol'}]", "t_user[dept.dname = 'dev'].(name)");
		// 经过两个、三个关联的路径
		check("[{id:1,d:'dev'},{id:2,d:'sales'},{id:3,d:'dev'}]", "t_animal.(owner.dept.dname d)");
		// bob's pet tom is owned by bob, who is in sales.
		check("[{id:2,name:'bob'}]", "t_user[pets.owner.dept.dname = 'sales'].(name)");
	}

	@Test
	public void allFieldsRecursively() {
		// ** expands every association and, for pets, each subclass with its type and own columns.
		check("[{id:1,name:'alice',age:30,dept:{id:1,dname:'dev'},orders:[{id:1,item:'book',amount:5},{id:2,item:'pen',amount:7}],"
				+ "pets:[{id:1,type:'t_dog',name:'rex',bark:'woof'},{id:3,type:'t_cat',name:'kit',meow:'purr',lives:7}]},"
				+ "{id:2,name:'bob',age:25,dept:{id:2,dname:'sales'},orders:[{id:3,item:'book',amount:10}],"
				+ "pets:[{id:2,type:'t_cat',name:'tom',meow:'meow',lives:9}]},"
				+ "{id:3,name:'carol',age:28,dept:{id:1,dname:'dev'},orders:[{id:4,item:'cup',amount:3}],pets:[]},"
				+ "{id:4,name:'dave',age:22,dept:null,orders:[],pets:[]}]", "t_user.(**)");
	}

	@Test
	public void aggregates() {
		// 5 + 7 + 10 + 3 = 25, under the generated key sum0.
		check("[{sum0:25}]", "t_order.sum(amount)");
		// 条件经过一对多，一个用户有两个订单也只算一次
		check("[{sum0:3}]", "t_user[orders.amount > 1].count(id)");
		// amount > 4 keeps 5, 7 and 10: sum 22, count 3.
		check("[{s:22,n:3}]", "t_order[amount > 4].(sum(amount) s, count(id) n)");
		check("[{id:1,name:'alice',cnt:2},{id:2,name:'bob',cnt:1},{id:3,name:'carol',cnt:1},{id:4,name:'dave',cnt:0}]",
				"t_user.(name, orders.count(id) cnt)");
		// Animal 2's owner bob has 10; animal 3's owner alice has 5 + 7 = 12.
		check("[{id:2,total:10},{id:3,total:12}]", "t_animal[id > 1].(owner.orders.sum(amount) total)");
		// 经过三个关联
		check("[{id:1,t:12},{id:2,t:10},{id:3,t:null},{id:4,t:null}]", "t_user.(pets.owner.orders.sum(amount) t)");
	}

	@Test
	public void group() {
		// Group rows have no fixed order, so they are keyed by item before comparing.
		JSONArray rows = (JSONArray) Example.parse("t_order.(group(item), sum(amount) total, count(id) n)").invoke();
		JSONObject byItem = new JSONObject();
		for (Object row : rows) {
			byItem.put(((JSONObject) row).getString("item"), row);
		}
		assertEquals(3, rows.length());
		// book is 5 + 10 = 15 from two orders; grouped rows have no id.
		assertTrue(byItem.toString(), new JSONObject("{book:{item:'book',total:15,n:2},cup:{item:'cup',total:3,n:1},"
				+ "pen:{item:'pen',total:7,n:1}}").similar(byItem));
		// 在一对多关联下分组，与另一个一对多分开查询
		check("[{id:1,name:'alice',pets:[{id:1,name:'rex'},{id:3,name:'kit'}],orders:[{item:'pen',t:7}]},"
				+ "{id:2,name:'bob',pets:[{id:2,name:'tom'}],orders:[{item:'book',t:10}]},{id:3,name:'carol',pets:[],orders:[]},"
				+ "{id:4,name:'dave',pets:[],orders:[]}]", "t_user.(name, pets.(name), orders[amount > 5].(group(item), sum(amount) t))");
	}

	@Test
	public void order() {
		// 按没有选的列排序，子对象选了同类型的列
		check("[{id:1,name:'alice',orders:[{id:1,amount:5},{id:2,amount:7}]},{id:3,name:'carol',orders:[{id:4,amount:3}]},"
				+ "{id:2,name:'bob',orders:[{id:3,amount:10}]},{id:4,name:'dave',orders:[]}]", "t_user.(name, orders.(amount), order(age_desc))");
	}

	@Test
	public void allFields() {
		// * gives the table's columns only, without associations.
		check("[{id:1,name:'alice',age:30},{id:2,name:'bob',age:25},{id:3,name:'carol',age:28},{id:4,name:'dave',age:22}]",
				"t_user.(*)");
	}

	@Test
	public void subclasses() {
		// Each row carries type, the subclass table it was found in, with that subclass's columns.
		String animals = "[{id:1,type:'t_dog',name:'rex',bark:'woof'},{id:2,type:'t_cat',name:'tom',meow:'meow',lives:9},"
				+ "{id:3,type:'t_cat',name:'kit',meow:'purr',lives:7}]";
		// 父类的字段给每个子类
		check(animals, "t_animal.(name, [t_dog]: (bark), [t_cat]: (meow, lives))");
		// * on t_animal also yields the subclass columns and type.
		check(animals, "t_animal.(name, *)");
		// 父类的关联带着下一级，复制到每个子类
		check("[{id:1,type:'t_dog',bark:'woof',owner:{id:1,name:'alice',total:12}},{id:2,type:'t_cat',meow:'meow',owner:{id:2,name:'bob',total:10}},"
				+ "{id:3,type:'t_cat',meow:'purr',owner:{id:1,name:'alice',total:12}}]",
				"t_animal.([t_dog]: (bark), [t_cat]: (meow), owner.(name, orders.sum(amount) total))");
	}

	@Test
	public void unknownAttribute() {
		// The error is thrown at invoke, not parse, and its message names the table and the
		// attribute and carries the "<-" marker.
		ExpressionException e = assertThrows(ExpressionException.class, () -> Example.parse("t_user.(nope)").invoke());
		assertTrue(e.getMessage(), e.getMessage().contains("t_user没有nope属性") && e.getMessage().contains("<-"));
	}
}
