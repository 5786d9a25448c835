/*
 * Serializable record of one bill entry taking part in repricing, on either the supply side or the
 * demand side. Each factory fills one of supinfo or deminfo with [entityId, billId, entryId] and
 * leaves the other null.
 */
package kd.scmc.ism.common.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("serial")
public class RePriceBillInfo implements Serializable {
    private List<Object> supinfo;
    private List<Object> deminfo;
    private Map<String, Object> fields;

    /**
     * Example: ofSupply("x", 10, 20, m) gives supinfo ["x", 10L, 20L] and deminfo null; the ids
     * are boxed to Long. The fields map is stored by reference, not copied.
     */
    public static RePriceBillInfo ofSupply(String entityId, long billId, long entryId, Map<String, Object> fields) {
        RePriceBillInfo info = new RePriceBillInfo();
        List<Object> supinfo = new ArrayList<>(3);
        supinfo.add(entityId);
        supinfo.add(billId);
        supinfo.add(entryId);
        info.supinfo = supinfo;
        info.fields = fields;
        return info;
    }

    /**
     * Mirror of ofSupply, filling only deminfo; callers that read getSupinfo on the result get
     * null.
     */
    public static RePriceBillInfo ofDemand(String entityId, long billId, long entryId, Map<String, Object> fields) {
        RePriceBillInfo info = new RePriceBillInfo();
        List<Object> deminfo = new ArrayList<>(3);
        deminfo.add(entityId);
        deminfo.add(billId);
        deminfo.add(entryId);
        info.deminfo = deminfo;
        info.fields = fields;
        return info;
    }

    public List<Object> getSupinfo() {
        return supinfo;
    }

    public void setSupinfo(List<Object> supinfo) {
        this.supinfo = supinfo;
    }

    public List<Object> getDeminfo() {
        return deminfo;
    }

    public void setDeminfo(List<Object> deminfo) {
        this.deminfo = deminfo;
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public void setFields(Map<String, Object> fields) {
        this.fields = fields;
    }
}
