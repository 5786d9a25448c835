/*
 * Pairs one generate-plan match result with its bill-generation arguments under a numeric id, and
 * keeps the generation outcome once it is set.
 */
package kd.scmc.ism.common.model.args;

import kd.scmc.ism.model.match.entity.MatchResult;
import kd.scmc.ism.model.match.unit.impl.GeneratePlanMatchUnit;

/**
 * 生成序对
 *
 */
public class GenerateTuple {
    private final long tupleId;

    private final MatchResult<GeneratePlanMatchUnit> matchUnit;
    private final GenerateBillArgs generateBillArgs;
    private boolean isGen = false;
    private GenerateResult result;

    /**
     * The boxed id is unboxed into a primitive field, so a null id throws here.
     */
    public GenerateTuple(Long tupleId, MatchResult<GeneratePlanMatchUnit> matchUnit, GenerateBillArgs generateBillArgs) {
        this.matchUnit = matchUnit;
        this.tupleId = tupleId;
        this.generateBillArgs = generateBillArgs;
    }


    /**
     * Marks the tuple as generated even when the given result is null, so isGen and a non-null
     * result are not the same test.
     */
    public void setResult(GenerateResult result) {
        this.isGen = true;
        this.result = result;
    }

    /**
     * 获取结果
     *
     * @return 生成结果
     */
    public GenerateResult getResult() {
        return result;
    }

    public MatchResult<GeneratePlanMatchUnit> getMatchUnit() {
        return matchUnit;
    }


    public boolean isGen() {
        return isGen;
    }

    public long getTupleId() {
        return tupleId;
    }

    public GenerateBillArgs getGenerateBillArgs() {
        return generateBillArgs;
    }
}
