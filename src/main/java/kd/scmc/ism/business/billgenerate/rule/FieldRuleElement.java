/*
 * Names one business rule to apply, with a priority; a lower number comes from an earlier row of
 * the rule entry.
 */
package kd.scmc.ism.business.billgenerate.rule;

import java.io.Serializable;

public class FieldRuleElement implements Serializable {

    private String ruleKey;
    private int priority = 0;

    public String getRuleKey() {
        return ruleKey;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setRuleKey(String ruleKey) {
        this.ruleKey = ruleKey;
    }

}
