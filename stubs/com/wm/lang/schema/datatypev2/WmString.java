// Stand-in for the server's WmString: the string datatype with its constraints.
package com.wm.lang.schema.datatypev2;

public class WmString extends Datatype {
	private Constraint[] constraints = new Constraint[0];

	public void setConstraints(Constraint[] constraints) {
		this.constraints = constraints;
	}
}
