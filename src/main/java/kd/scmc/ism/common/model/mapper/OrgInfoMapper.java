/*
 * Caches bos_org rows by id and resolves each org to its owning legal-entity org
 * (belongcorporation), storing 0 and a reason code when the result cannot be used. create checks
 * the field in metadata and, if it is absent, disables the mapper so that handle returns an empty
 * list. handle queries the requested orgs and then their corporations, and gives each requested id
 * the code NOT_EXIST, NOT_CONFIG, NOT_PRESENT (pattern type neither "1" nor "2") or NOT_ACCT (not
 * accounting), or else the corporation id. The lookup methods read only orgPresentMap and treat
 * unknown ids as 0.
 */
package kd.scmc.ism.common.model.mapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织信息及其所属法人的缓存
 *
 */
public class OrgInfoMapper extends AbstractMapper<Long, DynamicObject> {

    /**
     * False once create finds no belongcorporation field on bos_org.
     */
    private boolean isEnable = true;

    private static final String ORG_PARTTERN_PRESENT = "1";

    private static final String ORG_PARTTERN_PRESENT_BRANCH = "2";

    private static final String FIELD_BELONGCORPORATION = "belongcorporation";

    /**
     * Requested org id to corporation id, holding 0 when no usable corporation was found.
     */
    private Map<Long, Long> orgPresentMap = new HashMap<>(16);

    /**
     * Holds a reason code only for ids that resolved to 0.
     */
    private Map<Long, String> orgPresentFailMap = new HashMap<>(16);

    private static final Log log = LogFactory.getLog(OrgInfoMapper.class);

    private OrgInfoMapper() {}

    /**
     * Checks the metadata once, so handle does not need to test the field on every load.
     */
    public static OrgInfoMapper create() {

        OrgInfoMapper orgInfoMapper = new OrgInfoMapper();

        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("bos_org");
        IDataEntityProperty property = dataEntityType.findProperty(FIELD_BELONGCORPORATION);
        if (property == null) {
            log.error("组织的所属法人字段不存在！");
            orgInfoMapper.isEnable = false;
        }
        return orgInfoMapper;
    }

    @Override
    protected List<DynamicObject> handle(Collection<Long> objects) {

        if (!isEnable) {
            return Collections.emptyList();
        }
        Map<Long, DynamicObject> orgIdToDyna = new HashMap<>(16);

        DynamicObjectCollection bosOrg = getOrgInfos(objects);

        Map<Long, Long> tempOrgToPresentMap = new HashMap<>(16);

        for (DynamicObject org : bosOrg) {
            orgIdToDyna.put(org.getLong("id"), org);
            long orgId = org.getLong("id");
            long orgPresent = org.getLong(FIELD_BELONGCORPORATION);
            tempOrgToPresentMap.put(orgId, orgPresent);
            map.put(orgId, org);
        }

        // 法人信息
        DynamicObjectCollection orgPresentInfos = getOrgInfos(tempOrgToPresentMap.values());
        for (DynamicObject orgPresentInfo : orgPresentInfos) {
            orgIdToDyna.put(orgPresentInfo.getLong("id"), orgPresentInfo);
        }

        // 判断是否存在所属法人
        for (Long object : objects) {
            DynamicObject orgObj = orgIdToDyna.get(object);
            if (orgObj == null) {
                // A missing org is cached as null, so it resolves as NOT_EXIST.
                map.put(object, null);
                orgPresentMap.put(object, 0L);
                orgPresentFailMap.put(object, "NOT_EXIST");
                continue;
            }
            long orgPresent = orgObj.getLong(FIELD_BELONGCORPORATION);
            DynamicObject orgPresentObj = orgIdToDyna.get(orgPresent);
            // A corporation id of 0, or one with no bos_org row, counts as not configured.
            if (orgPresentObj == null) {
                orgPresentMap.put(object, 0L);
                orgPresentFailMap.put(object, "NOT_CONFIG");
                continue;
            }
            if (!isOrgPresent(orgPresentObj)) {
                orgPresentMap.put(object, 0L);
                orgPresentFailMap.put(object, "NOT_PRESENT");
                continue;
            }
            if (!isAccouting(orgPresentObj)) {
                orgPresentMap.put(object, 0L);
                orgPresentFailMap.put(object, "NOT_ACCT");
                continue;
            }
            orgPresentMap.put(object, orgPresent);
        }

        // Returns only the rows of the requested orgs, not the corporation rows.
        return new ArrayList<DynamicObject>(bosOrg);
    }

    private static DynamicObjectCollection getOrgInfos(Collection<Long> objects) {
        DynamicObjectCollection bosOrg =
            QueryServiceHelper.query("bos_org",
                "id, number, name, fisaccounting, orgpattern, orgpattern.patterntype, belongcorporation",
                new QFilter("id", "in", objects).toArray());
        return bosOrg;
    }

    private static boolean isOrgPresent(DynamicObject org) {
        String patterntype = org.getString("orgpattern.patterntype");
        return ORG_PARTTERN_PRESENT.equals(patterntype) || ORG_PARTTERN_PRESENT_BRANCH.equals(patterntype);
    }

    private static boolean isAccouting(DynamicObject org) {
        return org.getBoolean("fisaccounting");
    }

    /**
     * True when every org resolves to the same corporation, or when any of them resolves to 0.
     * Example: 100 and 200 give false, and 100 and 0 give true. No arguments give false.
     */
    public boolean isSameCorporation(Long... orgs) {
        Set<Long> orgPresents = new HashSet<>(16);
        for (Long org : orgs) {
            Long orgPresent = getOrgPresent(org);
            orgPresents.add(orgPresent);
        }
        if (orgPresents.size() != 1 && !orgPresents.contains(0L)) {
            return false;
        } else {
            return true;
        }
    }

    public Long getOrgPresent(Long orgId) {
        Long presentOrgId = orgPresentMap.get(orgId);
        if (presentOrgId != null) {
            return presentOrgId;
        } else {
            return 0L;
        }
    }

    /**
     * Includes 0 entries and repeated corporation ids.
     */
    public Collection<Long> getOrgPresentIds() {
        return orgPresentMap.values();
    }

    /**
     * True only for a positive corporation id; unknown ids and 0 give false.
     */
    public boolean configOrgPresent(Long orgId) {
        Long presentOrgId = orgPresentMap.get(orgId);
        return presentOrgId != null && presentOrgId > 0;
    }

    public boolean isEnable() {
        return isEnable;
    }

    /**
     * Null for orgs that resolved to a corporation or were never processed.
     */
    public String getFailInfoType(long orgId) {
        return orgPresentFailMap.get(orgId);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("orgInfos:").append(map.toString()).append("\n");
        builder.append("orgToPresent:").append(orgPresentMap.toString()).append("\n");
        return builder.toString();
    }

}
