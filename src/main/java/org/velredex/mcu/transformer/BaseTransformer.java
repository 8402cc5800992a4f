/*
 * Parses XML replies into JDOM documents and lifts the header attributes of the root element into
 * a BaseResponse, which subclasses then copy onto their own typed responses. The two read
 * overloads differ only in their input, a stream or a string wrapped in a StringReader and
 * InputSource. Each call builds a fresh SAXBuilder with external entity features switched off, so
 * no parser state is shared between calls.
 */
package org.velredex.mcu.transformer;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.velredex.mcu.response.BaseResponse;
import org.xml.sax.InputSource;

public class BaseTransformer {
	private static final String TAG = "|Mcu|BaseTransformer|";

	public static final Document read(InputStream xml) throws JDOMException, IOException {
		SAXBuilder sb = new SAXBuilder();
		// do not resolve external entities
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return sb.build(xml);
	}
	
	public static final Document read(String xml) throws JDOMException, IOException {
		StringReader read = new StringReader(xml);
		InputSource source = new InputSource(read);
		SAXBuilder sb = new SAXBuilder();
		// do not resolve external entities
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return sb.build(source);
	}

	public static final Element getRootElement(Document doc) {
		return doc.getRootElement();
	}

	/**
	 * A null root yields a BaseResponse with none of its fields set; an absent attribute comes
	 * back from JDOM as null.
	 */
	public static final BaseResponse getBaseResponse(Element root) {
		BaseResponse base = new BaseResponse();
		if (null != root) {
			base.setCode(root.getAttributeValue("Code"));
			base.setMethod(root.getAttributeValue("Method"));
			base.setCmd(root.getAttributeValue("Cmd"));
			base.setMessage(root.getAttributeValue("Message"));
			base.setResult(root);
		}

		return base;
	}
	
	/**
	 * Overwrites all five header fields of response with those of base; the result is the same
	 * root element object, not a copy.
	 */
	public static void copyProperties(BaseResponse response, BaseResponse base) {
		response.setCode(base.getCode());
		response.setCmd(base.getCmd());
		response.setMethod(base.getMethod());
		response.setMessage(base.getMessage());
		response.setResult(base.getResult());
	}
}
