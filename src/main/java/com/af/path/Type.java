package com.af.path;

public class Type {
	public String name;
	public boolean isAssociation;
	public String associationName;
	public String foriegnKey;
	public boolean isOneToMany;

	public Type(String name) {
		this.name = name;
		isAssociation = false;
		associationName = null;
		foriegnKey = null;
		isOneToMany = false;
	}

	public Type(String associationName, String foriegnKey, boolean isOneToMany) {
		name = null;
		isAssociation = true;
		this.associationName = associationName;
		this.foriegnKey = foriegnKey;
		this.isOneToMany = isOneToMany;
	}
}
