/*
 * Plain mutable holder for one grouped check outcome, with its error details and the bill and
 * entry ids it covers.
 */
package kd.scmc.ism.common.entity;

import java.util.Set;

/**
 * description: 分组校验结果
 */
public class GroupedCheckResult {
    public String status;
    public String errorCode;
    public String errorMessage;
    public String suggestion;
    public Set<Long> billIds;
    public Set<Long> entryIds;
}
