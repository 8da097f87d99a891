package com.valmetra.common.ble;

/**
 * enum all possible operation status
 * 
 */
public enum OperateState {
	/**
	 * Values are in lifecycle order; reordering them changes ordinal().
	 */
	INIT, PENDING, RUNNING, RUNNED_SUCCESS, RUNNED_FAIL,
}
