/*
 * Static helpers for servlet code: they dump requests and responses to the debug log, work out the
 * client IP, read the raw request body, set caching headers, and write, read and delete cookies.
 * printRequest and printResponse wrap the text from request2String and response2String in start
 * and end markers. request2String in turn uses getRemoteAddr, headersToString and cookiesToString.
 * The cookie helpers share one convention: setCookie and setCookies URL-encode values as UTF-8
 * with a default path of "/", getCookie decodes them, and removeCookie expires a cookie at that
 * same default path. The only shared state is the static logger, so the methods can be called in
 * any order.
 */
package com.obrivel.http;

import com.obrivel.LogHelper;
import com.obrivel.util.ObjectUtils;
import com.obrivel.util.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletUtils {
	/**
	 * One logger shared by every method, used for the debug dumps and for body-read failures.
	 */
	private static LogHelper log = LogHelper.getLog(ServletUtils.class);
	
	/**
     * 打印Request响应输出
     * @param request
     */
    public static void printRequest(HttpServletRequest request) {
        Date timeTemp = Calendar.getInstance().getTime();
        // Each call builds its own SimpleDateFormat, because that class keeps mutable state and a
        // shared instance could not serve concurrent requests.
        SimpleDateFormat sdfTemp = new SimpleDateFormat("yy-MM-dd HH:mm:ss.SSS");
        StringBuffer sbf = new StringBuffer(1000);
        sbf.append("---Start Print Request ").append(sdfTemp.format(timeTemp));
        sbf.append(request2String(request));
        sbf.append("\r\n---End Print Request---");
        log.debug(sbf.toString());
    }
    
    /**
     * 打印Response响应输出
     * @param response
     */
    public static void printResponse(HttpServletResponse response) {
        Date timeTemp = Calendar.getInstance().getTime();
        SimpleDateFormat sdfTemp = new SimpleDateFormat("yy-MM-dd HH:mm:ss.SSS");
        StringBuffer sbf = new StringBuffer(1000);
        sbf.append("---Start Print Response ").append(sdfTemp.format(timeTemp));
        sbf.append(response2String(response));
        sbf.append("\r\n---End Print Response---");
        log.debug(sbf.toString());
    }
    
    /**
     * 获得request的全部内容字符串
     * @param request
     * @return
     */
    public static String request2String(HttpServletRequest request) {
        // Each section below begins every entry with "\r\n", so the dump reads one item per line:
        // headers, then parameters, attributes, cookies and finally the fixed request properties.
        String strName = "";
        StringBuffer sbf = new StringBuffer(1000);
 
        // 获取Header
        Enumeration<String> e = request.getHeaderNames();
        while (e.hasMoreElements()) {
            strName = e.nextElement();
            // All values of a repeated header go on one line, joined by "||", so a header sent
            // twice as "a" and "b" prints as "a||b".
            sbf.append("\r\nHeader:").append(strName).append("=").append(headersToString(request.getHeaders(strName)));
        }
        // 获取Parameter
        Enumeration<String> e1 = request.getParameterNames();
        while (e1.hasMoreElements()) {
            strName = e1.nextElement();
            sbf.append("\r\nParameter:").append(strName).append("=").append(StringUtils.join(request.getParameterValues(strName), "||"));
        }
        
        // 获取Attribute
        Enumeration<String> e2 = request.getAttributeNames();
        while (e2.hasMoreElements()) {
            strName = e2.nextElement();
            // Attribute values are appended through their string form, so a null attribute prints
            // as "null".
            sbf.append("\r\nAttribute:").append(strName).append("=").append(request.getAttribute(strName));
        }
        
        // 获取Cookie
        Cookie[] cookies = request.getCookies();
        if (cookies != null && cookies.length > 0) {
            for (Cookie ck : cookies) {
                if (ck != null) {
                    sbf.append("\r\nCookie:").append(ck.getName()).append(":").append(ck.getValue());
                }
            }
        }
        
        //获取常用变量
        sbf.append("\r\nAuthType:").append(request.getAuthType());
        sbf.append("\r\nCharacterEncoding:").append(request.getCharacterEncoding());
        sbf.append("\r\nContentLength:").append(request.getContentLength());
        sbf.append("\r\nContentType:").append(request.getContentType());
        
        sbf.append("\r\nContextPath:").append(request.getContextPath());
        sbf.append("\r\nMethod:").append(request.getMethod());
        sbf.append("\r\nPathInfo:").append(request.getPathInfo());
        sbf.append("\r\nPathTranslated:").append(request.getPathTranslated());
        sbf.append("\r\nProtocol:").append(request.getProtocol());
        sbf.append("\r\nQueryString:").append(request.getQueryString());
        // This uses getRemoteAddr, so the dump shows the address as resolved through proxy
        // headers, not just the raw connection address.
        sbf.append("\r\nRemoteAddr:").append(getRemoteAddr(request));
        sbf.append("\r\nRemoteHost:").append(request.getRemoteHost());
        sbf.append("\r\nRemoteUser:").append(request.getRemoteUser());
        sbf.append("\r\nRequestedSessionId:").append(request.getRequestedSessionId());
        
        sbf.append("\r\nRequestURI:").append(request.getRequestURI());
        sbf.append("\r\nScheme:").append(request.getScheme());
        sbf.append("\r\nServerName:").append(request.getServerName());
        sbf.append("\r\nServerPort:").append(request.getServerPort());
        sbf.append("\r\nServletPath:").append(request.getServletPath());
        // Cookies appear a second time here in domain/path/name:value form; request cookies
        // usually carry no domain or path, so those parts print as "null".
        sbf.append("\r\nCookies:").append(cookiesToString(request.getCookies()));
        sbf.append("\r\nLocale:").append(request.getLocale());
        return sbf.toString();
    }
    
    /**
     * 获得Response的请求内容字符串
     * @param response
     * @return
     */
    public static String response2String(HttpServletResponse response) {
        StringBuffer sbf = new StringBuffer(1000);
        sbf.append("\r\nStatus:").append(response.getStatus());
        sbf.append("\r\nContentType:").append(response.getContentType());
        sbf.append("\r\nCharacterEncoding:").append(response.getCharacterEncoding());
        Collection<String> headerNames = response.getHeaderNames();
        for (String name : headerNames) {
            Collection<String> coll = response.getHeaders(name);
            // A header whose value collection is empty prints as "null" rather than an empty
            // string.
            sbf.append("\r\nHeader:").append(name).append("=").append(ObjectUtils.isEmpty(coll) ? null : StringUtils.join(coll.iterator(), "||"));
        }
        return sbf.toString();
    }
 
    
    /**
     * 获得远程地址
     * @param request
     * @return
     */
    public static String getRemoteAddr(HttpServletRequest request) {
        if (request == null) {
            return "unknown";
        }
        // 只信任本机或内网代理转发的头, 直接访问的客户端用连接地址
        try {
            InetAddress peer = InetAddress.getByName(request.getRemoteAddr());
            if (!peer.isLoopbackAddress() && !peer.isSiteLocalAddress()) {
                return request.getRemoteAddr();
            }
        } catch (UnknownHostException e) {
            return request.getRemoteAddr();
        }
        // The headers are tried in turn, and a candidate is rejected when it is blank or is
        // exactly "unknown" in any case; the first header that passes stops the chain.
        String strIP = StringUtils.trimToEmpty(request.getHeader("x-forwarded-for"));
        if (strIP.length() < 1 || "unknown".equalsIgnoreCase(strIP)) {
            strIP = StringUtils.trimToEmpty(request.getHeader("X-Forwarded-For"));
        }
        if (strIP.length() < 1 || "unknown".equalsIgnoreCase(strIP)) {
            strIP = StringUtils.trimToEmpty(request.getHeader("Proxy-Client-IP"));
        }
        if (strIP.length() < 1 || "unknown".equalsIgnoreCase(strIP)) {
            strIP = StringUtils.trimToEmpty(request.getHeader("WL-Proxy-Client-IP"));
        }

        if (strIP.length() < 1 || "unknown".equalsIgnoreCase(strIP)) {
            strIP = StringUtils.trimToEmpty(request.getHeader("X-Real-IP"));
        }

        if (strIP.length() < 1 || "unknown".equalsIgnoreCase(strIP)) {
            strIP = StringUtils.trimToEmpty(request.getHeader("http_client_ip"));
        }
        
        if (strIP.length() < 1 || "unknown".equalsIgnoreCase(strIP)) {
            strIP = StringUtils.trimToEmpty(request.getHeader("HTTP_CLIENT_IP"));
        }
        
        if (strIP.length() < 1 || "unknown".equalsIgnoreCase(strIP)) {
            strIP = StringUtils.trimToEmpty(request.getHeader("HTTP_X_FORWARDED_FOR"));
        }
        
        if (strIP.length() < 1 || "unknown".equalsIgnoreCase(strIP)) {
            strIP = request.getRemoteAddr();
            if (strIP.equals("127.0.0.1")) {
                //根据网卡取本机配置的IP  
                try {
                    strIP = InetAddress.getLocalHost().getHostAddress();
                } catch (UnknownHostException e) {
                }
            }
        }
        
        // Nothing usable was found, so the blank or "unknown" value is returned as it stands.
        if (strIP.length() < 1 || "unknown".equalsIgnoreCase(strIP)) {
            return strIP;
        }
        
        String[] sArray = strIP.split(",");
        for (String str : sArray) {
            strIP = StringUtils.trimToEmpty(str);
            if (strIP.length() > 0 && !"unknown".equalsIgnoreCase(strIP)) {
                break;
            }
        }
        
        return strIP;
    }
    
    /**
     * 获取IP地址所在地区, 淘宝接口
     * @param ip
     * @return
     */
    public static String getIpInfoByTaobao(String ip) {
        String info = "";
        URL url;
        try {
			// Sends a plain HTTP GET to a remote IP-lookup service with the ip appended to the
			// query string as given.
			url = new URL("http://ip.taobao.com/service/getIpInfo.php?ip=" + ip);
            HttpURLConnection htpcon = (HttpURLConnection) url.openConnection();
            htpcon.setRequestMethod("GET");
            htpcon.setDoOutput(true);  
            htpcon.setDoInput(true);  
            htpcon.setUseCaches(false);
            InputStream in = htpcon.getInputStream();
            // The reader decodes with the platform default charset, and the lines are joined back
            // with "\r\n", so the caller gets the raw response body rather than parsed fields.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
			StringBuffer temp = new StringBuffer(1000);
			for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
				temp.append(line).append("\r\n");
			}
			bufferedReader.close();
			info = temp.toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// On any failure the stack trace goes to standard error and the method returns "" rather
		// than null.
		return info;
    }
    
    /**
     * 读取请求正文字节数组，该方法分段读取
     * @param request
     * @return
     */
    public static byte[] readRequestStream(ServletRequest request) {
		// Reads the body in 1024-byte chunks until read returns -1, so bodies of any length are
		// gathered. This consumes the servlet input stream, so later readers of the same request
		// find it at its end.
		int intReadBytes = 0;
		byte[] binArray = null;
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream baos = null;
		InputStream is = null;
		try {
			baos = new ByteArrayOutputStream();
			is = request.getInputStream();
			while (-1 != (intReadBytes = is.read(buffer))) {
				baos.write(buffer, 0, intReadBytes);
			}
			binArray = baos.toByteArray();
		} catch (Exception e) {
			// Any failure is logged and the method returns null instead of a partial array, since
			// binArray is only set after the loop completes.
			log.error("", e);
		} finally {
			try {
				baos.close();
			} catch (Exception e) {
			}
		}
		
		return binArray;
	}
    
    /**
     * 设置客户端缓存过期时间</br>
     * 的Header.
     * @param response
     * @param expiresSeconds 缓存时间
     */
    public static void setExpiresHeader(HttpServletResponse response, long expiresSeconds) {
        //Http 1.0 header, set a fix expires date.
        response.setDateHeader("Expires", System.currentTimeMillis() + expiresSeconds * 1000);
        // Http 1.1 header, set a time after now.
        response.setHeader("Cache-Control", "private, max-age=" + expiresSeconds);
    }

    /**
     * 设置禁止客户端缓存的Header.
     */
    public static void setNoCacheHeader(HttpServletResponse response) {
        // Http 1.0 header
        response.setDateHeader("Expires", 1L);
        response.addHeader("Pragma", "no-cache");
        // Http 1.1 header
        response.setHeader("Cache-Control", "no-cache, no-store, max-age=0");
    }

    /**
     * 设置cookie
     */
    public static void setCookie(HttpServletResponse response, String name, String value, String path, int maxAge) {
        // A null response or an empty name makes this return without doing anything.
        if (response == null || ObjectUtils.isEmpty(name)) {
            return;
        }
        
        // A null value is stored as an empty cookie.
        value = StringUtils.trimToEmpty(value);
        String strValue = null;
        try {
        	// Values are URL-encoded as UTF-8 so that spaces, semicolons and non-ASCII text fit in
        	// a cookie; "a b" becomes "a+b", which getCookie decodes back.
        	strValue = URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			strValue = value;
		}
        
        Cookie ck = new Cookie(name, strValue);
        ck.setMaxAge(maxAge);
        // A null path falls back to "/", which makes the cookie visible to the whole site;
        // removeCookie relies on this default.
        ck.setPath((null != path) ? path : "/");
        response.addCookie(ck);
    }
    
    /**
     * 设置多个cookie值
     */
    public static void setCookies(HttpServletResponse response, Map<String, String> cookies, String path, int maxAge) {
        if (response == null || ObjectUtils.isEmpty(cookies)) {
            return;
        }
        
        Cookie ck = null;
        String strValue = null;
        boolean unsupportedEncoding = false;
        Set<Map.Entry<String, String>> entries = cookies.entrySet();
        for (Map.Entry<String, String> entry : entries) {
        	// Once UTF-8 encoding has failed, the flag stays set and every remaining value is
        	// stored raw without trying again.
        	if (!unsupportedEncoding) {
        		try {
                	strValue = URLEncoder.encode(entry.getValue(), "UTF-8");
        		} catch (UnsupportedEncodingException e) {
        			strValue = entry.getValue();
        			unsupportedEncoding = true;
        		}
            } else {
            	strValue = entry.getValue();
            }
        	
        	ck = new Cookie(entry.getKey(), strValue);
            ck.setMaxAge(maxAge);
            ck.setPath((null != path) ? path : "/");
            response.addCookie(ck);
        }
    }
    
    /**
     * 读出名称为name的cookie值
     */
    public static String getCookie(HttpServletRequest request, String name) {
    	Cookie[] cookies = request.getCookies();
    	if (cookies == null || cookies.length < 1) {
    		return null;
    	}
    	
    	String strValue = null;
    	for (Cookie ck : cookies) {
    		// The first cookie whose name matches wins; later duplicates with the same name are
    		// ignored.
    		if (ck.getName().equals(name)) {
    			strValue = ck.getValue();
    			try {
    	        	// A value that is not valid percent-encoding, such as "100%", makes decode
    	        	// throw IllegalArgumentException, and then the raw value is returned.
    	        	return URLDecoder.decode(strValue, "UTF-8");
    			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
    				return strValue;
    			}
    		}
    	}
    	
    	return null;
    }
    
    /**
     * 删除cookie
     */
    public static void removeCookie(HttpServletRequest request, HttpServletResponse response, String name) {
    	Cookie[] cookies = request.getCookies();
    	if (cookies == null || cookies.length < 1) {
    		return;
    	}
    	
		for (Cookie cookie : cookies) {
			if (cookie.getName().equals(name)) {
		        // A max age of 0 tells the browser to delete the cookie. Every cookie with a
		        // matching name is expired, not just the first.
		        cookie.setMaxAge(0);
		        // 请求中的cookie不带路径, 按setCookie的默认路径删除
		        if (cookie.getPath() == null) cookie.setPath("/");
		        response.addCookie(cookie);
			}
		}
    }
	
	/**
	 * Joins the header values with "||" and puts no separator before the first value; an empty
	 * enumeration gives "".
	 */
	private static String headersToString(Enumeration<String> headers) {
        StringBuilder sbf = new StringBuilder(1000);
        int index = 0;
        while (headers.hasMoreElements()) {
            if (index > 0) {
                sbf.append("||");
            }
            sbf.append(headers.nextElement());
            index++;
        }
        
        return sbf.toString();
    }
    
    /**
     * 将Cookies信息转换为字符
     * @param cookies
     * @return
     */
    private static String cookiesToString(Cookie[] cookies) {
        // A null or empty array gives "", so the dump still prints the "Cookies:" label with
        // nothing after it.
        if (cookies == null || cookies.length < 1) {
            return "";
        }
        
        StringBuffer sbf = new StringBuffer(1000);
        StringBuffer s = new StringBuffer(1000);
        for (Cookie ck : cookies) {
            // The scratch buffer s is cleared and reused for each cookie, and each formatted entry
            // is handed to StringUtils.appendBuffer with ";" as the separator.
            s.delete(0, s.length());
            s.append(ck.getDomain()).append("/").append(ck.getPath()).append("/").append(ck.getName()).append(":").append(ck.getValue());
            StringUtils.appendBuffer(sbf, s.toString(), ";");
        }
        
        return sbf.toString();
    }
}
