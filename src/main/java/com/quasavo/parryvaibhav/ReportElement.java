/*
 * Holds one report row: dealer, bill number, entry date, both amounts and the local and remote
 * paths, all as public strings.
 */
package com.quasavo.parryvaibhav;

public class ReportElement {
	public String dealer;
	public String invoiceNo;
	public String amount;
	public String pwAmount;
	public String date;
	public String filePath;
	public String webPath;
	
	/**
	 * Takes date before amount, unlike the field order, so callers must pass arguments in this
	 * order.
	 */
	public ReportElement(String dealer, String invoiceNo,String date, String amount,
			String pwAmount,String filePath, String webPath) {
		this.dealer = dealer;
		this.invoiceNo = invoiceNo;
		this.amount = amount;
		this.date = date;
		this.pwAmount = pwAmount;
		this.filePath = filePath;
		this.webPath = webPath;		
	}

	public String getInvoiceNo() {
		return this.invoiceNo;
	}

	public String getAmount() {
		return this.amount;
	}

	public String getPwAmount() {
		return this.pwAmount;
	}

}
