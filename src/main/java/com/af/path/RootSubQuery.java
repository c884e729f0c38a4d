/*
 * Runs a root query tree. The union and then the aggregate sub-queries are prepared first. Each
 * child is split into separate queries, each piece is executed and its rows are merged into one
 * list. Every executed piece is registered with the delegate, and the merged rows are returned as
 * JSON.
 */
package com.af.path;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;

/**
 * 根SubQuery说明
 * 根SubQuery完成以下几个功能：
 * 1、处理所有的并集SubQuery
 * 2、处理aggregateSub
 * 3、依次执行所有子查询，并合并结果
 */
public class RootSubQuery extends SubQuery
{
    static Logger log=Logger.getLogger(RootSubQuery.class);

    public RootSubQuery(Delegate delegate)
    {
        super(delegate);
    }

    public JSONArray run()
    {
        List<Map<String, Object>> result=null;
        
        procUnionSubQuery();

        procAggregateSub();

        for (SubQuery sub : children)
        {
            List<SubQuery> subs = sub.split();
            for (SubQuery child : subs)
            {
                log.debug(child.toString());
                List<Map<String, Object>> list = child.execute();
                log.debug(SqlHelper.ToJSONArray(list).toString());
                
                // The first executed list becomes the base, and each later list is merged into it
                // by that child's combine.
                if(result==null)
                    result=list;
                else
                    child.combine(result, list);
                
                delegate.putQuery(child);
            }
        }
        
        return SqlHelper.ToJSONArray(result);
    }

}
