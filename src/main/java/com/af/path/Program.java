/*
 * Parses an expression script into an Expression tree by recursive descent and compiles the tree
 * into a Delegate. GetToken is the lexer, and each grammar method (Logic, Compare, Math, Mul,
 * UnarySub, Item, and the path and alias rules) calls it. When a method reads a token it cannot
 * use, it pushes the token onto _tokens so the caller reads it again. This pushback stack is the
 * only form of lookahead. The lexer also shares inString and inStrings, which switch it between
 * code mode and raw string-text mode so that quoted strings can contain {...} expressions.
 */
package com.af.path;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

// 表达语句语法解析器
public class Program
{
    // 源码
    public String Source;
    // 当前解析位置
    private int pos;
    // 是否在字符串中
    private boolean inString;
    // inString的栈，因为字符串中允许内嵌{}，因此记录每次进入{之前的旧状态
    private Stack<Boolean> inStrings = new Stack<Boolean>();

    // 缓冲单词，回退标志，当这个Stack中有数据时，优先弹出使用
    private Stack<Token> _tokens = new Stack<Token>();

    // 初始化语法解析器
    public Program(String source)
    {
        // 去掉脚本中的注释，注释为 --后面跟着任意脚本
        Source = source.replaceAll("--[^\n]*", "");
    }

    // 解析。
    public Delegate parse()
    {
        // Logic is the top rule. parse then requires the End token, so trailing input such as an
        // extra ")" throws, with the position marked in the message.
        Expression result = Logic();
        Token t = GetToken();
        if (t.Type != TokenType.End)
            throw new RuntimeException(GetExceptionMessage("表达式后有多余的内容!" + t));
        // The tree is compiled only after the whole source has been read.
        return result.Compile();
    }

    // 处理一个属性列表。
    // 属性列表格式为(别名,别名, 别名, 别名, 别名)
    // 别名被定义为Alias
    private List<Expression> AttrList()
    {
        // At least one Alias is parsed before ")" is checked, so an empty list "()" reaches Item
        // with ")" and throws there.
        List<Expression> result = new ArrayList<Expression>();
        Token t = GetToken();
        if (t.Type == TokenType.Oper && t.Value.equals("("))
        {
            Expression expression = Alias();
            result.add(expression);

            // After each alias, the next token decides what happens: "," continues, ")" ends the
            // list, and anything else throws.
            t = GetToken();
            while (t.Type == TokenType.Oper && t.Value.equals(","))
            {
                expression = Alias();
                result.add(expression);
                t = GetToken();
            }

            if (t.Type == TokenType.Oper && t.Value.equals(")"))
                return result;

            throw new RuntimeException(GetExceptionMessage("属性列表必须以')'结束"+t));
        }

        throw new RuntimeException(GetExceptionMessage("属性列表必须以'('开始"+t));

    }

    // 处理一个别名，别名定义如下：
    // alias := typeLimitExpression |
    //          group attrList |
    //          Expression [identy]
    // 没有给出别名时，只有方法order/group、路径、路径列表、变量和常量可以用自身的值作为别名
    private Expression Alias()
    {
        // 看看是不是类型选择
        Expression typeList = TypeLimit();
        // TypeLimit pushes back what it read and returns null when there is no type selection, so
        // parsing restarts from the same token.
        if (typeList != null)
            return typeList;
        Token token = GetToken();
        // This peeks at the token: it is pushed back so that Group reads "group" again itself.
        _tokens.push(token);

        if (token.Type == TokenType.Identy && token.Value.equals("group"))
            return Group();

        // An identifier right after the expression is an explicit alias, so "a.b + 1 total"
        // becomes an Alias named total.
        Expression exp = Logic();

        Token t = GetToken();
        if (t.Type == TokenType.Identy)
        {
            String name = (String) t.Value;
            return Expression.Alias(exp, name, Source, pos);
        }
        else
        {
            // There is no explicit name, so the token is returned and an implicit name is tried.
            _tokens.push(t);
        }

        // Implicit names work like this: order and group methods, Path and PathList use their
        // value, and identifiers and constants use String.valueOf, so the constant 5 is named "5".
        // Anything else, such as "a + b", throws.
        if (exp.type == ExpressionType.Method && (exp.value.equals("order") || exp.value.equals("group")))
        {

            return Expression.Alias(exp, (String) exp.value, Source, pos);
        }
        else if (exp.type == ExpressionType.Path)
        {
            return Expression.Alias(exp, (String) exp.value, Source, pos);
        }
        else if(exp.type==ExpressionType.PathList)
        {
            return Expression.Alias(exp,(String)exp.value,Source,pos);
        }
        else if (exp.type == ExpressionType.Identy || exp.type == ExpressionType.Const)
        {
            return Expression.Alias(exp, String.valueOf(exp.value), Source, pos);
        }
        else
        {
            throw new RuntimeException(GetExceptionMessage("表达式必须起别名!" + t));
        }
    }

    // 分组选择
    private Expression Group()
    {
        Token t = GetToken();
        if (t.Type != TokenType.Identy || !t.Value.equals("group"))
            throw new RuntimeException(GetExceptionMessage("必须是group!" + t));

        // The attributes that follow "group" are parsed by the same alias-list rule as type
        // selections.
        List<Expression> alias = AttrList();
        return Expression.Group(alias, Source, pos);

    }

    // typeLimitExpression: identy: attrList |
    //                      [identy {, identy}]: attrList
    // 不是类型选择时返回null
    private Expression TypeLimit()
    {
        // There are two forms: "name: (attrs)" and "[t1, t2]: (attrs)".
        Token t = GetToken();
        if (t.Type == TokenType.Identy)
        {

            // This is two-token lookahead, because only an identifier followed by ":" is a type
            // selection.
            Token oper = GetToken();
            if (oper.Type == TokenType.Oper && oper.Value.equals(":"))
            {
                List<String> strs = new ArrayList<String>();
                strs.add((String) t.Value);

                List<Expression> exps = AttrList();

                return Expression.TypeLimit(strs, exps, Source, pos);
            }
            else
            {
                // The tokens are pushed in reverse order because the stack is LIFO, so t is popped
                // first again and the original order is kept.
                _tokens.push(oper);
                _tokens.push(t);
                return null;
            }

        }
        else if (t.Type == TokenType.Oper && t.Value.equals("["))
        {
            List<String> types = TypeLimitGroup();

            Token token = GetToken();
            if (token.Type == TokenType.Oper && token.Value.equals("]"))
            {
                token = GetToken();
                if (token.Type == TokenType.Oper && token.Value.equals(":"))
                {
                    List<Expression> exps = AttrList();
                    return Expression.TypeLimit(types, exps, Source, pos);
                }
                else
                {
                    throw new RuntimeException(GetExceptionMessage("类型选择必须带':'" + token));
                }

            }
            // This is reached when the type names are not closed by "]".
            throw new RuntimeException(GetExceptionMessage("类型选择必须以]结束" + token));
        }
        else
        {
            _tokens.push(t);
            return null;
        }
    }

    private List<String> TypeLimitGroup()
    {
        // Reads comma-separated identifiers and stops at the first non-identifier or missing
        // comma. "[a, b]" gives [a, b] with "]" pushed back, and "[]" gives an empty list.
        List<String> result = new ArrayList<String>();
        Token t = GetToken();
        while (t.Type == TokenType.Identy)
        {
            result.add((String) t.Value);
            t = GetToken();
            if (t.Type == TokenType.Oper && t.Value.equals(","))
            {
                t = GetToken();
            }
            else
            {
                break;
            }
        }
        // The token that ended the list is returned so TypeLimit can check it is "]".
        _tokens.push(t);

        return result;
    }

    // 处理逻辑词，逻辑词定义如下 operator := compare (logic operator compare);
    // and比or优先：and的右边只取一个比较，or的右边取到最后
    private Expression Logic()
    {
        Expression v = Compare();

        Token t = GetToken();

        while (t.Type == TokenType.Identy && (t.Value.equals("and") || t.Value.equals("or"))) // 判断是否是一个操作符
        {
            // After "or" the whole rest is parsed as Logic, while after "and" only one Compare is
            // taken. So "a and b or c" becomes Or(And(a, b), c), and "a or b and c" becomes Or(a,
            // And(b, c)).
            Expression exp = t.Value.equals("or") ? Logic() : Compare();
            if (t.Value.equals("and"))
                v = Expression.TwoOperator(ExpressionType.And, v, exp, Source, pos);
            else
                v = Expression.TwoOperator(ExpressionType.Or, v, exp, Source, pos);

            t = GetToken();
        }

        // The first token that is not and/or is left for the caller.
        _tokens.push(t);
        return v;
    }

    // 处理比较词，比较词定义为(compare := (not compare) | Math (logic expression))
    // 如果逻辑词用操作符(运算)，那么比较词用关系词
    private Expression Compare()
    {
        // not只取其后的一个比较
        Token n = GetToken();
        // "not" wraps only the next Compare, so "not a and b" gives And(Not(a), b), and "not not
        // x" nests twice.
        if (n.Type == TokenType.Identy && n.Value.equals("not"))
            return Expression.OneOperator(ExpressionType.Not, Compare(), Source, pos);
        _tokens.push(n);

        Expression left = Math();

        Token t = GetToken();
        // At most one relational operator is taken, so "a < b < c" leaves the second "<" unread,
        // and parse then reports it as extra content.
        if (t.Type == TokenType.Oper && (t.Value.equals(">")
                || t.Value.equals(">=") || t.Value.equals("<") || t.Value.equals("<=")))
        {
            Expression rExp = Math();
            if (t.Value.equals(">"))
                return Expression.TwoOperator(ExpressionType.GreaterThan, left, rExp, Source, pos);
            else if (t.Value.equals(">="))
                return Expression.TwoOperator(ExpressionType.GreaterThanOrEqual, left, rExp, Source, pos);
            else if (t.Value.equals("<"))
                return Expression.TwoOperator(ExpressionType.LessThan, left, rExp, Source, pos);
            else if (t.Value.equals("<="))
                return Expression.TwoOperator(ExpressionType.LessThanOrEqual, left, rExp, Source, pos);
        }
        else if (t.Type == TokenType.Oper && (t.Value.equals("=") || t.Value.equals("!=")))
        {
            Expression rExp = Math();
            if (t.Value.equals("="))
                return Expression.TwoOperator(ExpressionType.Equal, left, rExp, Source, pos);
            else if (t.Value.equals("!="))
                return Expression.TwoOperator(ExpressionType.NotEqual, left, rExp, Source, pos);
        }
        else if (t.Type == TokenType.Identy && t.Value.equals("in"))
        {
            // The right side of "in" must be a parenthesised list, parsed by Array.
            Expression rExp = Array();
            return Expression.TwoOperator(ExpressionType.In, left, rExp, Source, pos);
        }
        else if(t.Type==TokenType.Identy&& t.Value.equals("like"))
        {
            // The right side of "like" is a single Item, such as a quoted string or a variable.
            Expression rExp=Item();
            return Expression.TwoOperator(ExpressionType.Like, left,rExp,Source,pos);
        }
        else
        {
            // 如果没有比较词，直接返回
            _tokens.push(t);
            // With no comparison operator, the Math result is the whole comparison.
            return left;
        }

        // 无法识别的比较词，回退后直接返回
        _tokens.push(t);
        return left;
    }

    // 处理一个in的数组内容，内容为 ( Item [, item ]*  ) ，以括号结束
    private Expression Array()
    {
        // Elements are Items, not full expressions. "in (1, 2)" works, but in "in (1+2)" the "+"
        // is neither "," nor ")" and throws.
        List<Expression> array = new ArrayList<Expression>();
        Token t = GetToken();
        if (t.Type != TokenType.Oper || !t.Value.equals("("))
            throw new RuntimeException(GetExceptionMessage("必须以(开始':'" + t));

        Expression exp = Item();
        array.add(exp);

        t = GetToken();
        while (t.Type == TokenType.Oper && t.Value.equals(","))
        {
            exp = Item();
            array.add(exp);

            t = GetToken();
        }

        if (t.Type != TokenType.Oper || !t.Value.equals(")"))
            throw new RuntimeException(GetExceptionMessage("必须以)结束':'" + t));


        return Expression.Array(array, Source, pos);
    }

    // 处理表达式，表达式定义为： math := Mul [ +|- Mul ]*，解析一个
    private Expression Math()
    {
        // This loop is left-associative: "a - b - c" gives Subtract(Subtract(a, b), c).
        Expression v = Mul();
        Token t = GetToken();
        while (t.Type == TokenType.Oper && (t.Value.equals("+") || t.Value.equals("-")))
        {

            Expression r = Mul();
            if (t.Value.equals("+"))
                v = Expression.TwoOperator(ExpressionType.Add, v, r, Source, pos);
            else
                v = Expression.TwoOperator(ExpressionType.Subtract, v, r, Source, pos);


            t = GetToken();
        }
        _tokens.push(t);
        return v;
    }


    /// <summary>
    /// 处理乘法，乘法定义为：  Mul := UnarySub [ * | / | % UnarySub ] *
    /// </summary>
    private Expression Mul()
    {
        // Mul is called from Math, so "a + b * c" gives Add(a, Multiply(b, c)).
        Expression v = UnarySub();
        Token t = GetToken();
        while (t.Type == TokenType.Oper && (t.Value.equals("*") || t.Value.equals("/") || t.Value.equals("%")))
        {

            Expression r = UnarySub();

            if (t.Value.equals("*"))
                v = Expression.TwoOperator(ExpressionType.Multiply, v, r, Source, pos);
            else if (t.Value.equals("/"))
                v = Expression.TwoOperator(ExpressionType.Divide, v, r, Source, pos);
            else
                v = Expression.TwoOperator(ExpressionType.Modulo, v, r, Source, pos);

            t = GetToken();

        }
        _tokens.push(t);

        return v;
    }


    /// <summary>
    /// 处理一元减法，UnarySub := { - } Item
    /// </summary>
    private Expression UnarySub()
    {
        Expression value;

        Token t = GetToken();
        if (t.Type == TokenType.Oper && t.Value.equals("-"))
        {
            // Negation is built as 0 minus the Item, so "-5" becomes Subtract(Const 0, Const 5).
            // Only one "-" is consumed here.
            Expression r = Item();
            value = Expression.Const(0, Source, pos);
            return Expression.TwoOperator(ExpressionType.Subtract, value, r, Source, pos);
        }
        else
        {
            _tokens.push(t);
            return Item();
        }
    }

    /// <summary>
    /// 处理数值单元，即最小计算单元
    /// Item := Int|Double|Bool|(operator)|identy|PathList|*|**|String|null
    /// 其中，Int、Double、Bool和String，都是常量。
    ///   identy 表示一个变量，如果identy后接着.或者[，说明这是一个Path，直接跳入Path处理
    ///   *和** 表示所有属性、所有属性以及子属性的集合 
    /// </summary>
    private Expression Item()
    {
        Token t = GetToken();

        // 处理括号
        if (t.Type == TokenType.Oper && t.Value.equals("("))
        {
            // A parenthesised sub-expression goes back up to Logic, so it may contain and/or/not.
            Expression result = Logic();

            t = GetToken();
            if (t.Type != TokenType.Oper || !t.Value.equals(")"))
                throw new RuntimeException(GetExceptionMessage("括号不匹配"));

            return result;
        }
        else
        {
            // 处理常量和变量、属性，最左的所有属性，最左的所有属性以及子属性，普通字符串
            
            if (t.Type == TokenType.Int || t.Type == TokenType.Double || t.Type == TokenType.Bool)
            {
                // The constant keeps the value the lexer created: Long, BigDecimal or Boolean.
                return Expression.Const(t.Value, Source, pos);
            }
            else if (t.Type == TokenType.Identy)
            {
                // An identifier is handed to PathList, which decides between variable, path and
                // method call.
                return PathList((String) t.Value);
            }
            else if (t.Type == TokenType.Oper && (t.Value.equals("*") || t.Value.equals("**")))
            {
                // "*" and "**" are kept as string constants, not as operators.
                return Expression.Const(t.Value, Source, pos);
            }
            else if (t.Type == TokenType.Oper && t.Value.equals("'"))
            {
                // The opening quote has already switched the lexer to string mode, so StringUnion
                // reads the text as a String token.
                return StringUnion();
            }
            else if(t.Type ==TokenType.Null)
                return Expression.Const(null,Source,pos);
            else
            {
                throw new RuntimeException(GetExceptionMessage("单词类型错误，" + t));
            }

        }
    }
    
    // 处理一个字符串
    private Expression StringUnion()
    {
        // One String token is taken. It holds the text up to the next quote, "{" or "}", and a
        // closing quote is consumed by the lexer itself.
        Token t=GetToken();
        if(t.Type!=TokenType.String)
            throw new RuntimeException(GetExceptionMessage("必须是字符串!" + t));
        
        return Expression.Const(t.Value,Source,pos);
    }

    // 处理单元集合，比如a.b.c的形式。PathList=Item*，但Item的最终一个必然是identy，否则就不能算一个路径
    private Expression PathList(String name)
    {
        List<Expression> pathList = new ArrayList<Expression>();
        // The first segment uses the real name. Each later ObjectName("_") call probes for
        // something attached after it.
        Expression oneExp = ObjectName(name);
        pathList.add(oneExp);

        Expression objExp = ObjectName("_");
        // A bare Identy "_" means nothing followed the segment, which ends the loop. Otherwise the
        // children of what was found are appended.
        while (objExp.type != ExpressionType.Identy
                || !objExp.value.equals("_"))
        {
            pathList.addAll(objExp.children);
            objExp = ObjectName("_");
        }

        // A single segment is returned unwrapped, so a plain "x" stays an Identy rather than a
        // PathList.
        if (pathList.size() == 1)
            return pathList.get(0);

        return Expression.PathList(pathList, Source, pos);

    }

    // Path := Params { '.' Params } * ,要么是类，要么是对象名
    // 其中，第一个参数可能是类名，也可能是变量名，但后面的全部是属性名或者函数名
    private Expression ObjectName(String name)
    {
        Token n = GetToken();

        // "(" right after the name is a call with no target object, as in "f(x)".
        if (n.Type == TokenType.Oper && n.Value.equals("("))
        {
            return MethodCall(null, name);
        }
        else
            _tokens.push(n);


        // Zero or more "[...]" filters directly after the name are collected here.
        List<Expression> conditions = condition();
        Expression result = null;

        n = GetToken();

        if (n.Type == TokenType.Oper && n.Value.equals("."))
        {
            // "a.(b, c)" is an attribute selection and gives a Path with an attribute list. "a.b"
            // continues into the Property chain.
            n = GetToken();
            if (n.Type == TokenType.Oper && n.Value.equals("("))
            {
                // The "(" is returned because AttrList reads and checks it itself.
                _tokens.push(n);
                List<Expression> attrList = AttrList();

                return Expression.Path(name, attrList, conditions, Source, pos);
            }

            if (n.Type == TokenType.Identy)
            {
                Expression objExp = Expression.Path(name, conditions, Source, pos);
                result = Property(objExp, (String) n.Value);
            } else
                throw new RuntimeException(GetExceptionMessage("只能是属性获取、属性选择或者方法调用 !" + n));
        }
        else
        {
            _tokens.push(n);
            // With no "." following, the name is a plain identifier.
            result = Expression.Identy(name, Source, pos);
        }

        return result;

    }

    // 处理属性，属性语法
    // property := identy { '.' identy }*
    private Expression Property(Expression object, String name)
    {
        Token n = GetToken();
        // This mirrors ObjectName: "(" after a property name makes a method call on object.
        if (n.Type == TokenType.Oper && n.Value.equals("("))
        {
            return MethodCall(object, name);
        }
        else
            _tokens.push(n);


        List<Expression> conditions = condition();
        Expression result = null;

        n = GetToken();

        if (n.Type == TokenType.Oper && n.Value.equals("."))
        {
            n = GetToken();
            if (n.Type == TokenType.Identy)
            {
                // Each middle segment becomes a Path hung under the deepest trailing Path of
                // object. In "a.b.c.d", b goes under a and c under b, and the last call returns
                // Property d on root a.
                Expression objExp = Expression.Path(name, conditions, Source, pos);
                // 接在路径的最后一节下，a.b.c.d中c是b的子路径
                Expression last = object;
                // The walk descends through last children while they are Paths, which finds the
                // end of the chain built so far.
                while (!last.children.isEmpty() && last.children.get(last.children.size() - 1).type == ExpressionType.Path)
                    last = last.children.get(last.children.size() - 1);
                last.children.add(objExp);
                // The recursion passes the original root, not objExp, so the chain grows inside
                // the tree of the root.
                result = Property(object, (String) n.Value);
            } else
                throw new RuntimeException(GetExceptionMessage("只能是属性获取或者方法调用 !" + n));
        }
        else
        {
            _tokens.push(n);
            // The last segment becomes a Property over the root object, carrying its own
            // conditions.
            result = Expression.Property(name, object, conditions, Source, pos);
        }

        return result;
    }

    // 处理条件，条件格式为：{ '[' operator ']' } ,返回Expression列表
    private List<Expression> condition()
    {
        List<Expression> conditions = new ArrayList<Expression>();

        Token t = GetToken();
        // Each bracket holds a full Logic expression, so "a[x > 1][y = 2]" gives two Condition
        // entries.
        while (t.Type == TokenType.Oper && t.Value.equals("["))
        {
            Expression logic = Logic();
            conditions.add(Expression.Condition(logic, Source, pos));

            t = GetToken();
            if (t.Type == TokenType.Oper && t.Value.equals("]"))
            {

            }
            else
                throw new RuntimeException(GetExceptionMessage("条件必须以]结束!" + t));

            t = GetToken();
        }
        // The first token that is not "[" is returned, so having no conditions gives an empty
        // list.
        _tokens.push(t);

        return conditions;
    }

    // 处理一个方法调用
    // Method := identy ( [operator [,operator*]] )
    private Expression MethodCall(Expression object, String name)
    {
        Token t = GetToken();
        // "f()" is handled here with an empty parameter list, because Params always parses at
        // least one argument.
        if (t.Type == TokenType.Oper && t.Value.equals(")"))
        {
            List<Expression> params = new ArrayList<Expression>();
            return Expression.Method(name, object, params, Source, pos);
        }
        else
            _tokens.push(t);

        List<Expression> params = Params();
        t = GetToken();
        if (t.Type != TokenType.Oper || !t.Value.equals(")"))
            throw new RuntimeException(GetExceptionMessage("函数调用括号不匹配"));

        return Expression.Method(name, object, params, Source, pos);
    }

    // 处理一个参数表，格式为：Logic [ , Logic ]* ，不捕获(和)
    private List<Expression> Params()
    {
        List<Expression> result = new ArrayList<Expression>();

        // Arguments are full Logic expressions. The token after the last one is pushed back so
        // MethodCall can check it is ")".
        result.add(Logic());
        Token t = GetToken();
        while (t.Type == TokenType.Oper && t.Value.equals(","))
        {
            result.add(Logic());
            t = GetToken();
        }

        _tokens.push(t);
        return result;
    }

    /// <summary>
    /// 获得一个错误信息，错误信息中包含一个<-
    /// </summary>
    private String GetExceptionMessage(String msg)
    {
        // The source is split at pos with " <- " between the parts. For "a+)" with pos 3, the
        // message ends in "a+) <- ". pos is usually after the token that failed, because it was
        // already read.
        String result = Source.substring(0, pos) + " <- " + Source.substring(pos, Source.length());
        return msg + ", " + result;
    }

    public Token GetToken()
    {

        // 如果回退，就从Stack中弹出，直接使用
        if (_tokens.size() != 0)
        {
            // Pushed-back tokens come out first. pos and inString are not rewound, because the
            // stack holds tokens already scanned.
            return _tokens.pop();
        }

        int sPos = pos;
        // 是否进入了内嵌字符串里面
        if (pos < Source.length() && Source.charAt(pos) == '{')
        {

            // "{" switches to code mode inside string text. The old inString is saved so that the
            // matching "}" restores it. This check comes before the string-text branch, so "{"
            // always starts code.
            inStrings.push(inString);
            inString = false;

            String str = Source.substring(pos, pos + 1);
            pos++;
            return new Token(TokenType.Oper, str, sPos);
        }

        // In string mode, raw text is read up to "{", a quote or "}". For "'ab{x}cd'" the tokens
        // are: quote, String "ab", "{", x, "}", String "cd", and the string mode ends at the
        // closing quote.
        if (inString)
        {

            int startPos = pos;
            while (pos < Source.length() && Source.charAt(pos) != '{'
                    && Source.charAt(pos) != '\'' && Source.charAt(pos) != '}')
            {
                pos++;
            }

            // 设置inString状态
            if (pos >= Source.length() || Source.charAt(pos) != '{')
                inString = inStrings.pop();
            // Text stopped by a quote, "}" or the end restores the state saved on entry. Text
            // stopped by "{" stays in string mode, so the text after the embedded expression is
            // read as string again.
            Token t= new Token(TokenType.String, Source.substring(startPos, pos),
                    sPos);
            // 如果是引号，则消耗一个引号
            if(pos<Source.length() && Source.charAt(pos)=='\'')
                pos++;  
            return t;
        }

        // 如果是回车，或者是空格，直接跳过
        while (pos < Source.length() && (Source.charAt(pos) == ' '
                || Source.charAt(pos) == '\n' || Source.charAt(pos) == '\t')
                || (pos<Source.length()-2 && Source.charAt(pos)=='/' && Source.charAt(pos+1)=='/'))
                
        {
            // 消耗空格
            if(pos<Source.length() && (Source.charAt(pos) == ' '
                    || Source.charAt(pos) == '\n' || Source.charAt(pos) == '\t'))
                pos++;
            else
            {
                // 注释处理，从//开始，一直到回车
                pos+=2;
                // A "//" comment is skipped up to the newline. "--" comments were already removed
                // in the constructor. Only space, newline and tab count as whitespace.
                while(pos<Source.length() && Source.charAt(pos)!='\n')
                    pos++;
                
                // 消耗回车，注释在末尾时没有回车
                if(pos<Source.length())
                    pos++;
            }
            
        }

        // 是否跳过了这么长了
        if (pos == Source.length())
            return new Token(TokenType.End, null, sPos);

        // 如果是数字，则开始判断是整数还是小数
        if (Source.charAt(pos) >= '0' && Source.charAt(pos) <= '9')
        {
            // A run of digits becomes an Int holding a Long. If "." follows, the token is a Double
            // holding a BigDecimal, so "42" gives 42L and "12.50" gives BigDecimal 12.50.
            int oldPos = pos;
            while (pos < Source.length() && Source.charAt(pos) >= '0'
                    && Source.charAt(pos) <= '9')
            {
                pos++;
            }

            // 如果是小数，则需要处理小数点
            if (pos < Source.length() && Source.charAt(pos) == '.')
            {
                pos++;
                while (pos < Source.length() && Source.charAt(pos) >= '0'
                        && Source.charAt(pos) <= '9')
                {
                    pos++;
                }

                String str = Source.substring(oldPos, pos);
                return new Token(TokenType.Double, new BigDecimal(str), sPos);

            }
            else
            {
                String str = Source.substring(oldPos, pos);
                // More digits than a long can hold make parseLong throw NumberFormatException.
                return new Token(TokenType.Int, Long.parseLong(str), sPos);

            }
        }
        else if ((Source.charAt(pos) >= 'a' && Source.charAt(pos) <= 'z')
                || (Source.charAt(pos) >= 'A' && Source.charAt(pos) <= 'Z')
                || Source.charAt(pos) == '_')
        {
            // An identifier starts with a letter or "_" and goes on with letters, digits or "_".
            // Keywords such as and, or, not, in, like and group stay Identy and are recognised by
            // the parser.
            int oldPos = pos;

            while (pos < Source.length()
                    && ((Source.charAt(pos) >= 'a' && Source.charAt(pos) <= 'z')
                            || (Source.charAt(pos) >= 'A' && Source
                                    .charAt(pos) <= 'Z')
                            || (Source.charAt(pos) >= '0' && Source
                            .charAt(pos) <= '9') || Source.charAt(pos) == '_'))
            {
                pos++;
            }

            String str = Source.substring(oldPos, pos);
            // Only the exact lowercase words become Bool or Null tokens, so "True" stays an
            // identifier.
            if (str.equals("false") || str.equals("true"))
                return new Token(TokenType.Bool, Boolean.parseBoolean(str),
                        sPos);
            else if(str.equals("null"))
               return new Token(TokenType.Null,null,oldPos);
            else
                return new Token(TokenType.Identy, str, oldPos);

        }
        else if ((Source.charAt(pos) == '&' && Source.charAt(pos + 1) == '&')
                || (Source.charAt(pos) == '|' && Source.charAt(pos + 1) == '|')
                || (Source.charAt(pos) == '*' && Source.charAt(pos + 1) == '*'))
        {
            // The two-character operators "&&", "||" and "**" are matched before the
            // single-character operator branch below.
            String str = Source.substring(pos, pos + 2);
            pos += 2;
            return new Token(TokenType.Oper, str, sPos);
        }
        else if (Source.charAt(pos) == '+' || Source.charAt(pos) == '-'
                || Source.charAt(pos) == '*' || Source.charAt(pos) == '/'
                || Source.charAt(pos) == '%' || Source.charAt(pos) == '>'
                || Source.charAt(pos) == '<' || Source.charAt(pos) == '!')
        {
            // One of these characters followed by "=" makes a two-character operator such as ">="
            // or "!=". Otherwise a single character is returned.
            if (pos < Source.length() && Source.charAt(pos + 1) == '=')
            {
                String str = Source.substring(pos, pos + 2);
                pos += 2;
                return new Token(TokenType.Oper, str, sPos);
            }
            else
            {
                String str = Source.substring(pos, pos + 1);
                pos++;
                return new Token(TokenType.Oper, str, sPos);
            }
        }
        else if (Source.charAt(pos) == '=')
        {
            // "=" alone is equality. "==" and "=>" are returned as two-character tokens.
            if (pos < Source.length()
                    && (Source.charAt(pos + 1) == '=' || Source.charAt(pos + 1) == '>'))
            {
                String str = Source.substring(pos, pos + 2);
                pos += 2;
                return new Token(TokenType.Oper, str, sPos);
            }
            else
            {
                String str = Source.substring(pos, pos + 1);
                pos++;
                return new Token(TokenType.Oper, str, sPos);
            }
        }
        else if (Source.charAt(pos) == '(' || Source.charAt(pos) == ')'
                || Source.charAt(pos) == ',' || Source.charAt(pos) == ';'
                || Source.charAt(pos) == '.' || Source.charAt(pos) == ':'
                || Source.charAt(pos) == '@' || Source.charAt(pos)=='\''
                || Source.charAt(pos) == '{' || Source.charAt(pos) == '}'
                || Source.charAt(pos) == '[' || Source.charAt(pos) == ']')
        {
            
            // 设置内嵌状态
            if(Source.charAt(pos)=='\'')
            {
                // A quote enters string mode, saving the previous state so the closing quote or a
                // "}" can restore it.
                inStrings.push(inString);
                inString=true;
            }
            
            // 在字符串中，发现{就直接入栈，这样'{'后面，如果出现'}'，inString会被恢复为'{'之前的状态
            if(Source.charAt(pos)=='{' && inStrings.size()!=0)
            {
                // A "{" reaches this point only after whitespace was skipped. It saves the state
                // only when a string level is already on the stack.
                inStrings.push(inString);
                inString=false;
            }
            
          //在字符串中，突然遇到'}'，直接设置inString
            if(Source.charAt(pos)=='}' && inStrings.size()!=0)
            {
                // "}" restores the state saved by the matching "{" or quote. When the stack is
                // empty, inString is left unchanged.
                inString=inStrings.pop();
            }
            
            String str = Source.substring(pos, pos + 1);
            pos++;
            return new Token(TokenType.Oper, str, sPos);
        }
        else
        {
            // Any other character throws, with the position marked.
            throw new RuntimeException(GetExceptionMessage("无效单词：" + Source.charAt(pos)));
        }

    }
}
