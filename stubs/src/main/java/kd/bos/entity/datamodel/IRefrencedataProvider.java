// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Fills the base data references of loaded objects.
 */
public interface IRefrencedataProvider {

	void fillReferenceData(Object[] refData, IDataEntityType dataType);
}
