/*
 * Produces a random order of a list in which heavier items tend to come first. It draws items one
 * at a time without replacement, each with probability proportional to its weight. Items with zero
 * or negative weight are left out.
 */
package com.dordenix.aether.plugin.mediation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class WeightedShuffledList<T> {
	private final Random mPRNG;
	private final List<T> mInternalList;
	private final WeightFunc<T> mWeightFunc;

	public WeightedShuffledList(List<T> list, WeightFunc<T> f) {
		mInternalList = new ArrayList<>(list);
		mWeightFunc = f;
		mPRNG = new Random();
	}

	/**
	 * Example: weights A=3 and B=1 give a sum of 4. A draw r in [0,3) picks A first and any other
	 * r picks B, so A leads with probability 3/4. The sum then shrinks by the weight of the item
	 * picked.
	 */
	public List<T> shuffle() {
		List<T> iterList = new ArrayList<>();
		List<T> retVal = new ArrayList<>();
		double sumOfWeight = 0, r, w, currW;

		for(T item : mInternalList) {
			w = mWeightFunc.weight(item);
			if (w > 0) {
				sumOfWeight += w;
				iterList.add(item);
			}
		}

		int iterSize = iterList.size();

		while (retVal.size() < iterSize) {
			// select an element having probability of selection proportional to its weight

			// sum of weights of all the *valid (unselected)* elements in the input list
			r = mPRNG.nextDouble() * sumOfWeight;
			currW = 0;
			for (Iterator<T> it = iterList.iterator(); it.hasNext(); ) {
				T item = it.next();

				w = mWeightFunc.weight(item);
				if (r >= currW && r < currW + w) {
					sumOfWeight -= w;
					retVal.add(item);
					it.remove();
					break;
				}
				else
					currW += w;
			}
		}
		return retVal;
	}

	public interface WeightFunc<E>{
		double weight(E e);
	}
}
