/*
 * Tests ProfitRePricingService.batchRePrice, which takes a list of maps describing profit
 * price-detail rows and returns one result map per price detail id. The first test reads the
 * runner's printed results of job j29. The second seeds the Store with j29, then calls the service
 * directly through DispatchServiceHelper and changes the demand profit centre so that a different
 * rule is picked.
 */
package kd.scmc.ism.mservice.settlebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.ism.JobTestSupport;

/** J29: re-pricing profit price-detail rows through ProfitRePricingService.batchRePrice. */
public class ProfitRePricingServiceTest extends JobTestSupport {

	/** Rule-priced rows succeed, actual-cost rows and rows without ids fail, rows without entity are dropped. */
	@Test
	public void batchRePriceGivesOneResultPerDetail() {
		// Index 0 is the text before the first result, index 1 the batch call's result and index 2
		// the empty-input call's result.
		String[] results = runJob("j29").split("\n  result: ");
		String out = results[1];
		assertTrue(out, out.contains("901={") && out.contains("settlePrice=8.5") && out.contains("priceRuleId=51"));
		assertTrue(out, out.contains("failReason=匹配取价来源为实际成本价，不能重新取价。"));
		assertTrue(out, out.contains("priceRuleEntryId=521"));
		// 903 lacks srcEntryId: skipped for pricing, reported without a rule
		assertTrue(out, out.contains("903={") && out.contains("failReason=无匹配的取价规则。"));
		// 904 has no entityNumber: dropped
		assertFalse(out, out.contains("904"));
		// empty input
		assertTrue(results[2], results[2].startsWith("{}"));
	}

	/** The success flag and the fields that only successful rows carry. */
	@Test
	@SuppressWarnings("unchecked")
	public void successRowCarriesSettleValues() {
		// Runs j29 only to seed the Store with its rules and bills.
		runJob("j29");
		List<Map<String, Object>> params = new ArrayList<>();
		Map<String, Object> p = new HashMap<>();
		p.put("entityNumber", "im_purinbill");
		// priceDetailId is sent as a string, yet the result is keyed by the Long 901.
		p.put("priceDetailId", "901");
		p.put("srcId", 1001L);
		p.put("srcEntryId", 10011);
		p.put("supplyProfit", 11L);
		p.put("demandProfit", 12L);
		params.add(p);
		Map<Long, Map<String, Object>> result = (Map<Long, Map<String, Object>>) DispatchServiceHelper
				.invokeBizService("scmc", "ism", "ProfitRePricingService", "batchRePrice", new Object[] { params });
		Map<String, Object> row = result.get(901L);
		assertEquals(Boolean.TRUE, row.get("success"));
		// settleUnit is read through Number.longValue(), since only a Number type is assumed.
		assertEquals(200L, ((Number) row.get("settleUnit")).longValue());
		assertEquals(0, new java.math.BigDecimal("8.5").compareTo((java.math.BigDecimal) row.get("settleTaxPrice")));
		assertFalse(row.containsKey("failReason"));
		// the pair sent decides the rule: 11 to 13 takes the actual-cost rule, which is not re-priced
		p.put("demandProfit", 13L);
		result = (Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "ism",
				"ProfitRePricingService", "batchRePrice", new Object[] { params });
		// The actual-cost rule makes the row fail.
		assertEquals(Boolean.FALSE, result.get(901L).get("success"));
	}
}
