/*
 * Single-method test applied to one actual-price entry.
 */
package kd.scmc.ism.business.actprice.filter;

import kd.scmc.ism.common.model.entity.actualprice.ActualPriceEntryInfo;

public interface IAcpEntryFilter{

    boolean isEntryFilter(ActualPriceEntryInfo entryInfo);
}
