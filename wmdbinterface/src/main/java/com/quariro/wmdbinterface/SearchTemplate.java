/*
 * Contract for finding a lot's template wafermap; STACK_WAFERMAP names the wafer property that
 * holds it.
 */
package com.quariro.wmdbinterface;

import com.quariro.dto.LotVO;

public interface SearchTemplate {
	String STACK_WAFERMAP = "stack-wafermap";
	
	public LotVO findTemplateForItem(LotVO l) throws Exception;
}
