/*
 * One lexed token: type, value and source position; the position is only shown by toString as
 * type:value@pos.
 */
package com.af.path;

// 单词，由Program.GetToken返回
public class Token
{
    // 单词类型
    public TokenType Type;
    // 单词的值
    public Object Value;
    // 单词在源码中的位置
    private int pos;

    public Token(TokenType type, Object value, int pos)
    {
        this.Type = type;
        this.Value = value;
        this.pos = pos;
    }

    public String toString()
    {
        return Type + ":" + Value + "@" + pos;
    }
}
