/*
 * Collects the field names of one type, plus the first column index and the column count they take
 * up in a select.
 */
package com.af.path;

import java.util.ArrayList;
import java.util.List;

public class TypeGarther {
	public String type;
	public List<String> fields;
	public int start;
	public int len;
	public TypeGarther(String type){
		fields = new ArrayList<String>();
		this.type=type;
	}
	public String toString()
	{
		return type+":"+fields.size();
	}
	public TypeGarther Clone(){
		TypeGarther tg=new TypeGarther(type);
		// The clone shares this same fields list, so adding a field to either object changes both.
		tg.fields=fields;
		tg.start=start;
		tg.len=len;
		return tg;
	}
}
