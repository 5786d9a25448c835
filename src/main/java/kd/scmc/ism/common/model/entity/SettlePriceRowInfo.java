/*
 * Pairs a row object with an integer index; both are set at construction and only read back.
 */
package kd.scmc.ism.common.model.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class SettlePriceRowInfo {

    private int index;
    private DynamicObject row;

    public SettlePriceRowInfo(int index, DynamicObject row) {
        this.index = index;
        this.row = row;
    }

    public int getIndex() {
        return index;
    }

    public DynamicObject getRow() {
        return row;
    }
}
