package com.dalromex.iconnect.features;

import com.dalromex.iconnect.features.balance.IBalanceHandler;
import com.dalromex.iconnect.features.balance.IconnectBalance;

/**
 * The features of this app; it holds the one balance handler.
 */
public class FeaturesManager {

	private final IBalanceHandler mBalanceHandler = new IconnectBalance();

	public IBalanceHandler getBalanceHandler() {
		return mBalanceHandler;
	}
}
