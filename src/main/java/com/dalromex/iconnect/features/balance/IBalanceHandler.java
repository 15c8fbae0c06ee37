/*
 * Contract for balance sources: listeners register to receive balance strings, check starts a
 * lookup tagged with the reason it runs, and a getter returns the current balance.
 */
package com.dalromex.iconnect.features.balance;

public interface IBalanceHandler {

	enum OnAction {ON_REGISTRATION, REFRESH}
	
	interface IBalanceListener {
		void onBalance(String balance);
		void onError();
	}
	
	void registerListener(IBalanceListener listener);
	
	void unregisterListener(IBalanceListener listener);
	
	void check(OnAction action, String... params);
	
	public String getCurrentBalance();
}
