/*
 * Pairs a reward type name with its quantity, as read from a provider's rewards configuration.
 */
package com.dordenix.aether.plugin.mediation;

public class RewardItem {
	private String rewardType;
	private int rewardQty;

	public RewardItem(String type, int qty) {
		rewardType = type;
		rewardQty = qty;
	}

	public int getRewardQty() {
		return rewardQty;
	}

	public String getRewardType() {
		return rewardType;
	}
}
