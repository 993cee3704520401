/*
 * Holds one downloadable resource: serial number, file size, description and remote URL. The
 * constructor takes them in that order, with size second.
 */
package com.quasavo.parryvaibhav;

public class ResourceElement {
	public String sno;
	public String description;
	public String webPath;
	public String size;
	public ResourceElement(String sno,String size, String description , String webPath) {
		this.sno= sno;
		this.size = size;
		this.description = description;
		this.webPath = webPath;				
	}

	public String getSno() {
		return this.sno;
	}

	public String getDescription() {
		return this.description;
	}

	public String getWebPath() {
		return this.webPath;
	}


}
