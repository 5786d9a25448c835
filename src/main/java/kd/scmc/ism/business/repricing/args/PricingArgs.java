/*
 * Carries the list of BillEntryPairGroup instances; the setter stores the caller's list reference,
 * and the getter returns null until it is set.
 */
package kd.scmc.ism.business.repricing.args;

import java.util.List;

public class PricingArgs {

    private List<BillEntryPairGroup> pairGroups;

    public List<BillEntryPairGroup> getPairGroups() {
        return this.pairGroups;
    }

    public void setPairGroups(List<BillEntryPairGroup> pairGroups) {
        this.pairGroups = pairGroups;
    }
}
