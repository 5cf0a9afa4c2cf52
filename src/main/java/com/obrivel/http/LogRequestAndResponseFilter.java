/*
 * Servlet filter for path-matched requests that records each request body and the response after
 * the handler chain has finished. The request is wrapped so its body is cached as it is read. Once
 * the chain returns, the cached bytes go to a file and a text form of the response goes to a
 * logger named "RequestAndResponse".
 */
package com.obrivel.http;

import com.obrivel.LogHelper;
import com.obrivel.file.FileUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.util.ContentCachingRequestWrapper;

/**
 * 
 * 注释：记录Request请求及Response响应
 *
 */ 
public final class LogRequestAndResponseFilter extends PathMatcherFilter {

    private LogHelper log = LogHelper.getLog("RequestAndResponse");
    
    /**
     * Nothing to set up.
     */
    @Override
    public void init() throws ServletException {
        
    }

    @Override
    public void doFilter(HttpServletRequest request,
            HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The body is kept as the handler reads it and recorded after the chain runs, as is the
        // response, so the handler still gets the whole body.
        ContentCachingRequestWrapper wrapper = new ContentCachingRequestWrapper(request);
        chain.doFilter(wrapper, response);
        this.logRequest(wrapper);
        this.logResponse(response);
    }
    
    /**
     * 记录Request请求
     * @param request
     */
    private void logRequest(ContentCachingRequestWrapper request){
        // Holds only the bytes the handler actually read; an unread body gives an empty array.
        byte[] data = request.getContentAsByteArray();
        // Every request writes to this one fixed path.
        FileUtils.writeBytes(data, "D:/temp/request.txt", false);
    }
    

    /**
     * 记录Response响应
     * @param response
     */
    private void logResponse(HttpServletResponse response){
        Date timeTemp = Calendar.getInstance().getTime();
        // Timestamp runs from a two-digit year down to milliseconds.
        SimpleDateFormat sdfTemp=new SimpleDateFormat("yy-MM-dd HH:mm:ss.SSS");
        StringBuffer sbf = new StringBuffer(1000);
        sbf.append("---Start Print Response ").append(sdfTemp.format(timeTemp));
        sbf.append(ServletUtils.response2String(response));
        sbf.append("\r\n---End Print Response---");
        // Logged at debug level, so it appears only when that level is enabled for this logger.
        log.debug(sbf.toString());
    }
}
