// Stand-in for the host platform: the type of a main entity (bill, base data or dynamic form).
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.MainOrgProp;

public class MainEntityType extends RefEntityType {

	private String mainOrg;

	public MainEntityType(String name) {
		super(name);
	}

	/** The main organisation field name: the one set in the schema, else the first main-org field. */
	public String getMainOrg() {
		if (mainOrg != null) {
			return mainOrg;
		}
		MainOrgProp p = getMainOrgProperty();
		return p == null ? null : p.getName();
	}

	public void setMainOrg(String mainOrg) {
		this.mainOrg = mainOrg;
	}

	public MainOrgProp getMainOrgProperty() {
		if (mainOrg != null) {
			IDataEntityProperty p = getProperty(mainOrg);
			return p instanceof MainOrgProp ? (MainOrgProp) p : null;
		}
		for (IDataEntityProperty p : getProperties()) {
			if (p instanceof MainOrgProp) {
				return (MainOrgProp) p;
			}
		}
		return null;
	}
}
