// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Which properties a property tree holds.
 */
public class PropTreeBuildOption {

	private IDataEntityProperty matchedProperty;
	private boolean includePKField = true;
	private boolean onlyPhysicsField;
	private boolean includeChildEntity = true;
	private boolean includeBDRefProp;

	public IDataEntityProperty getMatchedProperty() {
		return matchedProperty;
	}

	/** Only properties of the same kind as this one. */
	public void setMatchedProperty(IDataEntityProperty matchedProperty) {
		this.matchedProperty = matchedProperty;
	}

	public boolean isIncludePKField() {
		return includePKField;
	}

	public void setIncludePKField(boolean includePKField) {
		this.includePKField = includePKField;
	}

	/**
	 * Nothing in this stub reads onlyPhysicsField or includeBDRefProp, because FormTreeBuilder
	 * only checks the PK, child-entity and matched-property options. So these two setters do not
	 * change the built tree as they do on the platform.
	 */
	public void setOnlyPhysicsField(boolean onlyPhysicsField) {
		this.onlyPhysicsField = onlyPhysicsField;
	}

	public boolean isIncludeChildEntity() {
		return includeChildEntity;
	}

	public void setIncludeChildEntity(boolean includeChildEntity) {
		this.includeChildEntity = includeChildEntity;
	}

	public void setIncludeBDRefProp(boolean includeBDRefProp) {
		this.includeBDRefProp = includeBDRefProp;
	}
}
