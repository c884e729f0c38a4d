/*
 * Holds either a plain type, known only by its name, or an association, which has a null name and
 * instead records an association name, a foreign key and a one-to-many flag.
 */
package com.af.path;

public class Type {
	public String name;
	public boolean isAssociation;
	public String associationName;
	public String foreignKey;
	public boolean isOneToMany;

	public Type(String name) {
		this.name = name;
		isAssociation = false;
		associationName = null;
		foreignKey = null;
		isOneToMany = false;
	}

	public Type(String associationName, String foreignKey, boolean isOneToMany) {
		name = null;
		isAssociation = true;
		this.associationName = associationName;
		this.foreignKey = foreignKey;
		this.isOneToMany = isOneToMany;
	}
}
