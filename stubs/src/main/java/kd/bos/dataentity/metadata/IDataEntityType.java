// Stand-in for the host platform: a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

	String getName();

	String getAlias();

	LocaleString getDisplayName();

	IDataEntityType getParent();

	DataEntityPropertyCollection getProperties();
}
