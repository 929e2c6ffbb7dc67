/*
 * Immutable holder of three strings; total is kept as text, so no number formatting happens here.
 */
package com.talmeria.o2olr;

/**
 * One row of the wallet history: its remark, MCoin total and date.
 */
public class PurchaseHistory {
	private final String remark;
	private final String total;
	private final String date;

	public PurchaseHistory(String remark, String total, String date) {
		this.remark = remark;
		this.total = total;
		this.date = date;
	}

	public String getRemark() {
		return remark;
	}

	public String getTotal() {
		return total;
	}

	public String getDate() {
		return date;
	}
}
