/*
 * Holds one configured link between a source bill entry and a target bill entry, read from one row
 * of a rule's link map. The record flag marks the link whose target link entry key is used to look
 * up link-tracking properties.
 */
package kd.scmc.ism.business.billgenerate.rule;

public class EntryLinkElement {
    private String sourceEntryKey;
    //sourceLinkEntryKey和sourceEntryKey可以相同
    private String sourceLinkEntryKey;
    private String targetEntryKey;
    /**
     * EntryLinkPropUnit uses this key as the prefix for the _stableid, _sbillid and _sid property
     * names on the target entity.
     */
    private String targetLinkEntyrkey;
    /**
     * Defaults to false. A rule parsed from a data object must have exactly one link with this
     * flag set.
     */
    private boolean isRecord = false;

    public String getSourceEntryKey() {
        return sourceEntryKey;
    }

    public void setSourceEntryKey(String sourceEntryKey) {
        this.sourceEntryKey = sourceEntryKey;
    }

    public String getSourceLinkEntryKey() {
        return sourceLinkEntryKey;
    }

    public void setSourceLinkEntryKey(String sourceLinkEntryKey) {
        this.sourceLinkEntryKey = sourceLinkEntryKey;
    }

    public String getTargetEntryKey() {
        return targetEntryKey;
    }

    public void setTargetEntryKey(String targetEntryKey) {
        this.targetEntryKey = targetEntryKey;
    }

    public String getTargetLinkEntyrkey() {
        return targetLinkEntyrkey;
    }

    public void setTargetLinkEntyrkey(String targetLinkEntyrkey) {
        this.targetLinkEntyrkey = targetLinkEntyrkey;
    }

    public boolean isRecord() {
        return isRecord;
    }

    public void setRecord(boolean record) {
        isRecord = record;
    }

}
