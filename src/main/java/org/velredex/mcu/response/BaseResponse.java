/*
 * A plain holder with no logic. Each string and the JDOM result element is set and read through
 * its own getter and setter. Subclasses add their own fields on top.
 */
package org.velredex.mcu.response;

import org.jdom.Element;

/**
 * The attributes every CCS answer carries on its root element, and the root element itself.
 */
public class BaseResponse {

	/**
	 * Kept as a string; PlayTest expects "-310" here for an answer that is not XML.
	 */
	private String code;
	private String method;
	private String cmd;
	private String message;
	private Element result;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Element getResult() {
		return result;
	}

	public void setResult(Element result) {
		this.result = result;
	}
}
