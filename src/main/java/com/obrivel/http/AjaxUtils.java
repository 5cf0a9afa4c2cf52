/*
 * Helpers for AJAX-style servlet exchanges: two checks tell whether a request came from
 * XMLHttpRequest or carries the ajaxUpload flag, and the send methods write a JSON or XML body
 * straight to the response. The String overloads encode to bytes and pass the encoding name to the
 * byte overloads. These build the content type and hand off to sendAjaxBytes, which sets the
 * headers, writes the bytes and closes the stream.
 */
package com.obrivel.http;

import com.obrivel.LogHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 注释：管理ajax请求
 */
public class AjaxUtils
{
    static LogHelper log = LogHelper.getLog(AjaxUtils.class);

    /**
     * 判断是否是ajax请求
     * 
     * @param request
     * @return
     */
    public static boolean isAjaxRequest(HttpServletRequest request)
    {
        String requestedWith = request.getHeader("X-Requested-With");
        // A missing header gives false; any casing of XMLHttpRequest matches.
        return requestedWith != null ? "XMLHttpRequest".equalsIgnoreCase(requestedWith) : false;
    }

    /**
     * 判断是否是ajax上传请求<br/>
     * 在请求中追加此参数值为下面此参数: ajaxUpload
     * 
     * @param request
     * @return
     */
    public static boolean isAjaxUploadRequest(HttpServletRequest request)
    {
        // Only presence counts, so "?ajaxUpload=" with an empty value still returns true.
        if (request.getParameter("ajaxUpload") != null)
        {
            return true;
        }
        return false;
    }

    /**
     * 发送json(UTF-8编码)
     * 
     * @param response Http响应
     * @param json json数据
     */
    public static void sendJson(HttpServletResponse response, String json)
    {
        byte[] content = null;
        String charset = null;
        try
        {
            content = json.getBytes("UTF-8");
            charset = "UTF-8";
        }
        catch (UnsupportedEncodingException e)
        {// 如果上面的编码无效
            // Fallback keeps bytes and reported charset in step: both come from the platform
            // default encoding.
            content = json.getBytes();
            charset = Charset.defaultCharset().name();
        }
        sendJson(response, content, charset);
    }

    /**
     * 发送json
     * 
     * @param response Http响应
     * @param jsonBytes json数据
     * @param charset 编码(取值: UTF-8, ...)
     */
    public static void sendJson(HttpServletResponse response, byte[] jsonBytes, String charset)
    {
        StringBuffer sbf = new StringBuffer("application/json;charset=");
        // The name is lower-cased, so "UTF-8" yields "application/json;charset=utf-8".
        sbf.append(charset.toLowerCase());
        sendAjaxBytes(response, jsonBytes, sbf.toString());
    }

    /**
     * 发送xml(UTF-8编码)
     * 
     * @param response Http响应
     * @param xml xml数据
     */
    public static void sendXml(HttpServletResponse response, String xml)
    {
        byte[] content = null;
        String charset = null;
        try
        {
            content = xml.getBytes("UTF-8");
            charset = "UTF-8";
        }
        catch (UnsupportedEncodingException e)
        {// 如果上面的编码无效
            content = xml.getBytes();
            charset = Charset.defaultCharset().name();
        }
        sendXml(response, content, charset);// xml数据
    }

    /**
     * 发送xml
     * 
     * @param response Http响应
     * @param xmlBytes xml数据
     * @param charset 编码(取值: UTF-8, ...)
     */
    public static void sendXml(HttpServletResponse response, byte[] xmlBytes, String charset)
    {
        StringBuffer sbf = new StringBuffer("application/xml;charset=");
        // Same content-type building as the JSON variant, e.g. "application/xml;charset=utf-8".
        sbf.append(charset.toLowerCase());
        sendAjaxBytes(response, xmlBytes, sbf.toString());// 内容
    }

    /**
     * 注释：ajax响应信息
     * 
     * @param content 内容
     * @param contentType 内容类型
     */
    private static void sendAjaxBytes(HttpServletResponse response, byte[] content,
            String contentType)
    {
        ServletOutputStream sou = null;
        try
        {
            response.setContentType(contentType);
            // Length is the byte count, not the character count, so multi-byte characters are
            // measured correctly.
            response.setContentLength(content.length);// 内容长度

            // 设置不缓存
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Cache-Control", "no-cache");
            response.setDateHeader("Expires", 0);

            sou = response.getOutputStream();
            sou.write(content, 0, content.length);
            sou.flush();
        }
        catch (Exception e)
        {
            // Failures are logged with the body decoded in the platform default charset; nothing
            // is rethrown to the caller.
            log.error(new String(content), e);
        }
        finally
        {
            try
            {
                // The stream is closed even after a write failure, and an error while closing is
                // ignored.
                if (sou != null)
                    sou.close();
            }
            catch (IOException e)
            {}
        }
    }
}
