/*
 * Joins strings onto a StringBuilder with "," or a given delimiter. Empty pieces are skipped, and
 * no separator is placed before the first piece.
 */
package com.af.path;

/**
 * 两个常用的StringBuilder拼接函数
 *
 */
public class StringHelper
{
    public static StringBuilder join(StringBuilder src,String append)
    {
        // An empty append leaves src unchanged, so "a" joined with "", then "b", gives "a,b".
        if(append.length()==0) return src;
        
        if(src.length()==0)
            src.append(append);
        else
            src.append(',').append(append);

        return src;
    }
    
    public static void join(StringBuilder src,String append,String delimiter)
    {
        if(append.length()==0) return;
        
        if(src.length()==0)
            src.append(append);
        else
            src.append(delimiter).append(append);
    }
    
}
