/*
 * Request helpers for a Spring MVC application. They resolve the effective HTTP method, flatten
 * servlet parameter maps and read values with or without a "[]" suffix. They also prefix URLs with
 * the context path and choose the best-matching Ant pattern for a path. getRequestValues ties the
 * pieces together: each name is looked up first among request parameters through getFormValues.
 * Only when a parameter is missing does it fall back to URI template variables, which come from
 * the request attribute or from re-matching the handler's @RequestMapping patterns.
 */
package com.obrivel.http;

import com.obrivel.util.ObjectUtils;
import com.obrivel.util.StringUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.util.UrlPathHelper;

public class RequestUtil {
    
    /**
     * 注释：获取请求的方法(POST请求时优先取参数_method)
     * @param request
     * @return
     */
    public static String getHttpMethod(NativeWebRequest request){
        if(null==request)return null;
        HttpServletRequest req = request.getNativeRequest(HttpServletRequest.class);
        String strMethod = req.getParameter("_method");
        // The _method override applies only to POST; e.g. POST with _method=put gives "PUT", while
        // GET with _method=delete stays "GET".
        if("POST".equalsIgnoreCase(req.getMethod()) && !ObjectUtils.isEmpty(strMethod)){
            strMethod = strMethod.toUpperCase(Locale.ENGLISH);
        }else{
            strMethod = req.getMethod().toUpperCase(Locale.ENGLISH);
        }
        return strMethod;
    }

    /**
     * 注释：清洗Map参数(把Map<String,String[]>转成Map<String,Object>)
     * @param form
     * @return
     */
    public static Map<String,Object> cleanParameterMap(Map<String,String[]> form){
        // A null map yields null rather than an empty map.
        if(form==null || form.entrySet()==null || form.entrySet().iterator()==null)return null;
        Map<String,Object> map = new HashMap<String,Object>();
        Map.Entry<String, String[]> entry = null;
        Iterator<Map.Entry<String, String[]>> it = form.entrySet().iterator();
        while(it.hasNext()){
            entry = it.next();
            // Null or empty arrays are dropped, single values become a String, longer arrays stay
            // as arrays: {a:[1], b:[1,2], c:[]} gives {a:"1", b:[1,2]}.
            if(entry.getValue()==null || (entry.getValue().length)<1){
                
            }else if(entry.getValue().length<2){
                map.put(entry.getKey(), entry.getValue()[0]);
            }else{
                map.put(entry.getKey(), entry.getValue());
            }
        }
        return map;
    }
    
    /**
     * 注释：判断key是否在Map中存在
     * @param form Map
     * @param key  要判断的key
     * @return Map或者值为空时，返回true
     */
    public static boolean isEmpty(Map<String,Object> form,String key){
        // True both when the map is empty and when the key's value is missing or empty by
        // ObjectUtils rules.
        if(ObjectUtils.isEmpty(form) || ObjectUtils.isEmpty(form.get(key))){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * 注释：获取Map中key的值
     * @param form
     * @param name
     * @return
     */
    public static <T> String getFormValue(Map<String, T> form, String name){
        if(form == null || form.isEmpty()){
            return null;
        }
        Object obj = form.get(name);
        // A missing "ids" is retried as "ids[]"; a name already ending in "[]" gets no retry.
        if(obj==null && !name.endsWith("[]")){
            String strName = new StringBuffer(name).append("[]").toString();
            obj = form.get(strName);
        }
        if(obj==null){
            return null;
        }
        if((obj.getClass().isArray()) && (Array.getLength(obj)>0)){
            // Only the first array element is returned, trimmed; an empty array falls through and
            // is trimmed as a whole object.
            return StringUtils.trimToEmpty(Array.get(obj, 0));
        }
        return StringUtils.trimToEmpty(obj);
    }
    

    /**
     * 注释：获取Map中key的值
     * @param form
     * @param name
     * @return
     */
    public static <T> String[] getFormValues(Map<String, T> form, String name){
        if(form == null || form.isEmpty()){
            return null;
        }
        Object obj = form.get(name);
        if(obj==null){
            // The suffix is toggled both ways: "ids" retries "ids[]" and "ids[]" retries "ids".
            name = name.endsWith("[]")?name.substring(0, (name.length()-2)):new StringBuffer(name).append("[]").toString();
            obj = form.get(name);
        }
        if(obj==null){
            return null;
        }
        if((obj.getClass().isArray()) && (Array.getLength(obj)>0)){
            String[] arr = new String[Array.getLength(obj)];
            for(int i=0;i<arr.length;i++){
                arr[i] = StringUtils.trimToEmpty(Array.get(obj, i));
            }
            return arr;
        }
        // A single non-array value becomes a one-element array; an empty one gives null.
        return ObjectUtils.isEmpty(obj)?null:(new String[]{StringUtils.trimToEmpty(obj)});
    }

    /**
     * 注释：web的url格式处理
     * @param request
     * @param url
     * @return
     */
    public static String url(HttpServletRequest request ,String url){
        // Anything starting with "http", including "https" URLs, is returned unchanged.
        if(url.startsWith("http")){return url;}
        String ctx = request.getContextPath();
        // With context "/app", "user/list" becomes "/app/user/list". Under the root context ctx is
        // "", so the test is skipped and "user/list" becomes "/user/list".
        if(ctx.length()>0 && (url.equals(ctx) || url.startsWith(new StringBuffer(ctx).append("/").toString()) || url.startsWith(new StringBuffer("/").append(ctx).toString()))){
            // Already carries the context, e.g. "/app/user/list" under "/app" is left as is.
            return url;
        }
        if(!url.startsWith("/")){
            url= new StringBuffer("/").append(url).toString();
        }
        return new StringBuffer(ctx).append(url).toString();
    }
    
    /**
     * 注释：正则匹配请求路径返回相关内容
     * @param urls
     * @param requestPath
     * @return 匹配最合适的路径对应的内容
     */
    public static Object urlPathMatcher(Map<String,Object> urls,String requestPath){
        if(ObjectUtils.isEmpty(urls) || ObjectUtils.isEmpty(requestPath)){
            return null;
        }
        
        // An exact key wins before any pattern matching.
        Object objReturn = urls.get(requestPath);
        if(objReturn!=null){
            return objReturn;
        }
        // 1.获取所有的匹配路径
        AntPathMatcher matcher = new AntPathMatcher();
        List<String>  matchingPatterns = new ArrayList<String>();
        Map<String,Object> matchings = new HashMap<String,Object>();
        String key = "";
        Iterator<String> it = urls.keySet().iterator();
        while(it.hasNext()){
            key = it.next();
            // Keys are treated as Ant patterns and tested against the path.
            if(matcher.match(key, requestPath)){
                matchingPatterns.add(key);
                matchings.put(key, urls.get(key));
            }
        }
        
        // 2.获取最合适的项
        // 2.1使用字符串最长匹配
        key = getBestUrlByMaxLength(matchingPatterns);
        if(key==null){
            // 2.2使用正则最匹配
            key = getBestUrlByPatternComparator(matchingPatterns,matcher.getPatternComparator(requestPath));
        }
        // Null when no pattern matched.
        return matchings.get(key);
    }
    
    /**
     * 注释：使用匹配的路径以最长匹配来获取最合适的项
     * @param matchingPatterns
     * @return
     */
    public static String getBestUrlByMaxLength(List<String> matchingPatterns){
        if(matchingPatterns.isEmpty()){
            return null;
        }
        String bestUrlMatch = null;
        for(String url : matchingPatterns){
            // Only a strictly longer pattern replaces the current one, so among equal lengths the
            // first in iteration order is kept.
            if (bestUrlMatch != null && bestUrlMatch.length() >= url.length()) {
                continue;
            }
            bestUrlMatch = url;
        }
        return bestUrlMatch;
    }
    

    /**
     * 注释：使用匹配的路径以最正则匹配来获取最合适的项
     * @param matchingPatterns
     * @return
     */
    public static String getBestUrlByPatternComparator(List<String> matchingPatterns,Comparator<String> patternComparator){
        if(matchingPatterns.isEmpty()){
            return null;
        }
        // Sorts the caller's list in place; the comparator puts the most specific pattern first.
        Collections.sort(matchingPatterns,patternComparator);
        return matchingPatterns.get(0);
    }
    
    /**
     * 注释：获取HandlerMethod 的@RequestMapping值
     * @param method
     * @return
     */
    public static List<String> getRequestMappingValues(HandlerMethod method){
        if(method == null){return null;}
        RequestMapping rm = method.getBeanType().getAnnotation(RequestMapping.class);
        String[] cvs = (rm!=null)?rm.value():null;
        rm = method.getMethod().getAnnotation(RequestMapping.class);
        String[] mvs = (rm!=null)?rm.value():null;
        
        List<String> lst = new ArrayList<String>();
        // Class and method values are joined pairwise as plain strings with no slash added: class
        // "/user" with methods "/list" and "/{id}" gives "/user/list" and "/user/{id}".
        if(!ObjectUtils.isEmpty(cvs) && !ObjectUtils.isEmpty(mvs)){
            for(String c : cvs){
                for(String m : mvs){
                    lst.add(new StringBuffer(c).append(m).toString());
                }
            }
        }else if(ObjectUtils.isEmpty(cvs) && !ObjectUtils.isEmpty(mvs)){
            for(String m : mvs){
                lst.add(m);
            }
        }else if(!ObjectUtils.isEmpty(cvs) && ObjectUtils.isEmpty(mvs)){
            for(String c : cvs){
                lst.add(c);
            }
        }
        // Empty list when neither annotation has values.
        return lst;
    }
    
    /**
     * 注释：获取请求相关信息
     * @param names
     * @param request
     * @return
     */
    public static Object[] getRequestValues(HttpServletRequest request,HandlerMethod method,String[] names){
        if(request==null || method==null || names==null){
            return null;
        }
        String strKey = null;
        String[] parameterValue   = null;
        // Results line up with names by index; blank names leave a null slot.
        Object[] objValues        = new Object[names.length];
        Map<String,String> uriVariables  = null;
        Map<String, String[]> parameterMap = request.getParameterMap();
        for(int i=0;i<names.length;i++){
            strKey = names[i].trim();
            if(ObjectUtils.isEmpty(strKey)){continue;}
            parameterValue    = RequestUtil.getFormValues(parameterMap, strKey);
            if(parameterValue==null){
                // 从uri中取值
                if(uriVariables==null){
                    // URI variables are resolved at most once per call, and only when some name is
                    // not a request parameter.
                    uriVariables = getRequestUriVariables(request, method);
                }
                objValues[i] = uriVariables!=null?uriVariables.get(strKey):null;
            }else if(parameterValue.length>0){
                // One value is stored as a String, several as the String array.
                objValues[i] = (parameterValue.length<2)?parameterValue[0]:parameterValue;
            }else{
                continue;
            }
        }
        return objValues;
    }
    
    /**
     * 注释：获取请求的uri参数值
     * @param request
     * @return
     */
    @SuppressWarnings("unchecked")
    public static  Map<String,String> getRequestUriVariables(HttpServletRequest request,HandlerMethod method){
        if(request==null || method==null){
            return null;
        }
        // 1、从request中获取
        Map<String,String> pathVariables = (Map<String, String>) request.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE); 
        if(pathVariables==null || pathVariables.isEmpty()){
            // 2、从AntPathMatcher中获取
            pathVariables = new HashMap<String,String>();
            AntPathMatcher matcher = new AntPathMatcher();
            List<String>  patterns = getRequestMappingValues(method);
            String urlPath = new UrlPathHelper().getLookupPathForRequest(request);
            for(String p : patterns){
                if(matcher.match(p, urlPath)) {
                    // Variables from every matching pattern are merged; a later pattern overwrites
                    // a same-named value from an earlier one.
                    pathVariables.putAll(matcher.extractUriTemplateVariables(p, urlPath));
                }
            }
            // May be empty when no mapping pattern matches the lookup path.
            return pathVariables;
        }else{
            return pathVariables;
        }
    }
}
