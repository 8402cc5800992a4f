/*
 * Adds nine string fields for one live-video answer to the shared BaseResponse fields, with only
 * getters and setters. The port is kept as a string.
 */
package org.velredex.mcu.response;

/**
 * The answer to a live video request: the device, the media server and the stream's address.
 */
public class RealPlayResponse extends BaseResponse {

	private String dSn;
	private String linkMode;
	private String mssSn;
	private String ip;
	private String port;
	private String key;
	private String url;
	private String protocol;
	private String decoderTag;

	/**
	 * The accessors keep the field's lowercase d, as getdSn and setdSn, so callers must use that
	 * spelling.
	 */
	public String getdSn() {
		return dSn;
	}

	public void setdSn(String dSn) {
		this.dSn = dSn;
	}

	public String getLinkMode() {
		return linkMode;
	}

	public void setLinkMode(String linkMode) {
		this.linkMode = linkMode;
	}

	public String getMssSn() {
		return mssSn;
	}

	public void setMssSn(String mssSn) {
		this.mssSn = mssSn;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getDecoderTag() {
		return decoderTag;
	}

	public void setDecoderTag(String decoderTag) {
		this.decoderTag = decoderTag;
	}
}
