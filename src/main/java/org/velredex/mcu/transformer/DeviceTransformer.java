/*
 * Turns a real-play XML reply into a RealPlayResponse. It parses the string through
 * BaseTransformer and reads the header, and only when the code equals CMS_OK does it fill the
 * stream details from the StandardNumber, LinkMode and Info children. Parse and IO failures are
 * caught and reported as error codes instead of being thrown.
 */
package org.velredex.mcu.transformer;

import java.io.IOException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.velredex.mcu.constant.MessageCode;
import org.velredex.mcu.response.BaseResponse;
import org.velredex.mcu.response.RealPlayResponse;

public class DeviceTransformer extends BaseTransformer {
	public static final String TAG = "MSP/DeviceTransformer|";

	public static RealPlayResponse getRealPlayInfo(String xml) {
		RealPlayResponse response = new RealPlayResponse();
		String code = "";
		
		try {
			Document doc = BaseTransformer.read(xml);
			Element root = BaseTransformer.getRootElement(doc);
			BaseResponse base = BaseTransformer.getBaseResponse(root);
			code = base.getCode();
			if (code.equals(MessageCode.CMS_OK)) {
				Element dSn = root.getChild("StandardNumber");
				response.setdSn(dSn.getText());

				Element linkMode = root.getChild("LinkMode");
				response.setLinkMode(linkMode.getText());

				Element mss = root.getChild("Info");
				response.setMssSn(mss.getAttributeValue("MssStandardNumber"));
				
				if (mss.getAttribute("Url") != null) {
					response.setUrl(mss.getAttributeValue("Url"));
				} else {
					response.setIp(mss.getAttributeValue("IP"));
					response.setPort(mss.getAttributeValue("Port"));
					response.setKey(mss.getAttributeValue("Key"));
					response.setUrl("rtsp://" + response.getIp() + ":" + response.getPort() + "?"+
							"key" + "=" + response.getKey());
				}
				response.setProtocol(mss.getAttributeValue("Protocol"));
				response.setDecoderTag(mss.getAttributeValue("DecoderTag"));
			}
			
			// Header fields are copied for every parsed reply, including non-OK codes, so callers
			// can still read Message and Cmd on failure.
			copyProperties(response, base);

		} catch (IOException e) {
			e.printStackTrace();
			code = MessageCode.ERR_IO;
		} catch (JDOMException e) {
			e.printStackTrace();
			code = MessageCode.ERR_JDOM;
		} finally {
			// Runs on every path: on success it rewrites the code with the same value
			// copyProperties set, while a caught exception replaces it with ERR_IO or ERR_JDOM.
			response.setCode(code);
		}
		
		return response;
	}
}
