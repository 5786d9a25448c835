// Stand-in for the host platform: a stored reference to base data (entity and pk), loaded when read.
package kd.bos.stub;

import kd.bos.dataentity.entity.DynamicObject;

public final class Ref {

	private final String entity;
	private final Object pk;

	public Ref(String entity, Object pk) {
		this.entity = entity;
		this.pk = pk;
	}

	public Object getPk() {
		return pk;
	}

	public DynamicObject resolve() {
		if (pk == null || Store.isEmptyPk(pk)) {
			return null;
		}
		return Store.load(entity, pk);
	}
}
