/*
 * Defines a summation sub-query. Its field keys, column name prefix and foreign key come from the
 * parent when it is the parent's ungrouped aggregate sub-query. It adds no row splitting and is
 * one-to-many only when grouped.
 */
package com.af.path;

import java.util.List;
import java.util.Map;

/**
 * 求和的SubQuery，主要是用来名字不同
 *
 */
public class SumSubQuery extends SubQuery
{
    private int maxId=0;

    public SumSubQuery(Delegate delegate)
    {
        super(delegate);
        // Each instance takes a fresh ID from the delegate's shared counter, which later goes into
        // its column prefix.
        ID=this.delegate.IDS++;
    }
    
    @Override
    protected SubQuery Clone()
    {
        SumSubQuery result=new SumSubQuery(delegate);
        result.copyFrom(this);
        return result;
    }

    // 求和结果不需要拆分
    protected void split(Map<String, Object> map,
            List<Map<String, Object>> result)
    {
        
    }

    @Override
    public boolean isOneToMany()
    {
        // 在一对多关联下分组时，结果是一个集合
        return groups.size() > 0 && super.isOneToMany();
    }

    protected void setSelfTableName()
    {
        if (tableName != null)
            return;

        tableName=parent.tableName;
    }
    
    @Override
    protected String getFieldName(String field)
    {
        //如果相等，那么用上一级的名字
        if (groups.size() == 0 && parent != null && equals(parent.aggregateSub))
        {
                // For an entity "t" with ID 3, field "x" becomes "t3_x". As an ungrouped
                // aggregate, the parent's entity and ID are used instead.
                return parent.entity+parent.ID+"_"+field;
        }

        return entity+ID+"_"+field;
    }

    public void addField(Expression exp)
    {
         // Fields are keyed "sum0", "sum1" and so on, in the order they are added.
         fields.put("sum"+maxId++, exp);
    }
    
    protected  String getForeignKey()
    {
        //如果相等，那么用上一级的外键
        if(groups.size()==0 && parent!=null && equals(parent.aggregateSub))
                return parent.getForeignKey();
            
        // A sum query with no parent has an empty foreign key.
        if(parent==null)
            return "";

        return super.getForeignKey();
    }

}
