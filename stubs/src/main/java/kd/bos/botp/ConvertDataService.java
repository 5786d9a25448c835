// Stand-in for the host platform: reads convert metadata (table definitions).
package kd.bos.botp;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

public class ConvertDataService {

	public TableDefine loadTableDefine(String entityNumber, String entityKey) {
		return ConvertMetaServiceHelper.loadTableDefine(entityNumber, entityKey);
	}
}
