/*
 * A singleton F7 listener that limits the bill-object lookup to bills whose number is in the list
 * BizConfigHelper returns for enabled bill field mapping. The filter goes in through
 * CommonF7SelectFilterHelper each time the lookup opens.
 */
package kd.scmc.ism.business.selectlistener.billmainentity;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.scmc.ism.business.helper.BizConfigHelper;
import kd.scmc.ism.business.helper.filter.CommonF7SelectFilterHelper;

/**
 * 单据对象（bos_billmainentity）F7 选择监听：只允许选择启用了结算单据映射（业务单据字段映射）的单据
 */
public class BillEnableBFM implements BeforeF7SelectListener {

	/**
	 * One shared instance with no state. The private constructor stops other instances from being
	 * made.
	 */
	private static final BillEnableBFM INSTANCE = new BillEnableBFM();

	public static BillEnableBFM getInstance() {
		return INSTANCE;
	}

	private BillEnableBFM() {
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		CommonF7SelectFilterHelper.addF7Filter(e, new QFilter("number", "in", BizConfigHelper.getEnableBFMBills()));
	}
}
