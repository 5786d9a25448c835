package kd.scmc.ism.business.billgenerate.rule;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * Looks up the link-tracking properties on the target entity type, using the target link entry key
 * of the record link, the entry that the link rows are added to.
 */
public class EntryLinkPropUnit {
    private final IDataEntityProperty stableIdProp;
    private final IDataEntityProperty sBillIdProp;
    private final IDataEntityProperty sIdProp;
    private final EntryLinkElement element;
    private  EntryLinkElement subLinkElement;

    /**
     * Property names are the link entry key plus a suffix. For example, key "entry" gives
     * "entry_stableid", "entry_sbillid" and "entry_sid". Each lookup result is stored as
     * findProperty returns it.
     */
    public EntryLinkPropUnit(EntryLinkElement element, MainEntityType entityType) {
        String linkEntryKey = element.getTargetLinkEntyrkey();
        this.element = element;
        stableIdProp = entityType.findProperty(linkEntryKey + "_stableid");
        sBillIdProp = entityType.findProperty(linkEntryKey + "_sbillid");
        sIdProp = entityType.findProperty(linkEntryKey + "_sid");
    }

    public IDataEntityProperty getStableIdProp() {
        return stableIdProp;
    }

    public IDataEntityProperty getSBillIdProp() {
        return sBillIdProp;
    }

    public IDataEntityProperty getSIdProp() {
        return sIdProp;
    }

    public EntryLinkElement getElement() {
        return element;
    }

    public void setSubLinkElement(EntryLinkElement subLinkElement) {
        this.subLinkElement = subLinkElement;
    }

    public EntryLinkElement getSubLinkElement() {
        return subLinkElement;
    }
}
