// Stand-in for the host platform: the type of an entity that base-data fields refer to.
package kd.bos.entity;

public class RefEntityType extends EntityType {

	public RefEntityType(String name) {
		super(name);
	}
}
