package org.velredex.mcu.constant;

public class MessageCode {

	// SIP STACK CODE START...

	public final static int		SIP_100				= 100;

	public final static int		SIP_180				= 180;

	public final static int		SIP_200				= 200;

	// SIP STACK CODE END...

	// 500 Internal error
	public final static int		ERR_500				= 500;

	// 503 Service Unavailable
	public final static int		ERR_503				= 503;

	public final static int		ERR_431				= 431;

	// 408 timeout
	public final static int		ERR_408				= 408;

	// 452 session timeout
	public final static int		ERR_452				= 452;

	// 504 register timeout
	public final static int		ERR_504				= 504;

	public final static String	HTTP_200			= "200";

	public final static String	CMS_OK				= "200";

	public final static String	ERR_IO				= "-210";

	public final static String	ERR_JDOM			= "-310";

}
