/*
 * The kinds a Token can hold in its Type field.
 */
package com.af.path;

// 单词类型
public enum TokenType
{
    Int, Double, Bool, String, Identy, Oper, Null, End
}
