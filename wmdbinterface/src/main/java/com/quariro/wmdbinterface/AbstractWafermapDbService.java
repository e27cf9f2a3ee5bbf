/*
 * Gives every WafermapDbService method a body that throws AssertionError, so a subclass need
 * override only the methods it uses, and a call to any method it leaves alone fails at once
 * instead of returning null.
 */
package com.quariro.wmdbinterface;

import com.quariro.dto.LotVO;
import com.quariro.expression.Expression;

public class AbstractWafermapDbService implements WafermapDbService {
    @Override
	public LotVO findWafermaps(LotVO lot) throws Exception {
        throw new AssertionError("not implemented");
    }
    
    @Override
    public LotVO findWafermapsIgnoreEmpty(LotVO lot) throws Exception {
    	throw new AssertionError("not implemented");
    }
    
    @Override
    public String findTemplate(LotVO lot) {
        throw new AssertionError("not implemented");
    }
    
    @Override
    public String findTemplate(String template, int waferid) {
    	throw new AssertionError("not implemented");
    }

    @Override
    public byte[] findNewestWafermapWithPredicate(String lotname, int wafernumber, Expression<Boolean> predicate) {
    	throw new AssertionError("not implemented");
    }
}
