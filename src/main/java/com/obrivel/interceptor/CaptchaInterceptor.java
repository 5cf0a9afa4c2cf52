/*
 * Checks a captcha before a handler method runs, but only when the method carries a MethodHandler
 * annotation whose types include captch. The expected value is taken from the session and removed
 * at once, then compared case-insensitively with the trimmed request parameter; on a mismatch the
 * client is redirected to errorUrl and the request is stopped.
 */
package com.obrivel.interceptor;

import com.obrivel.Constants;
import com.obrivel.LogHelper;
import com.obrivel.anno.MethodHandler;
import com.obrivel.anno.MethodHandlerType;
import com.obrivel.util.StringUtils;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * 请求预处理拦截器，主要处理captch.<br/>
 * 该拦截器处理包含{@link MethodHandler}注解的方法的请求，如果需要处理的还包括其它操作，另行添加拦截器处理
 * 
 */
public class CaptchaInterceptor extends HandlerInterceptorAdapter {
	LogHelper log = LogHelper.getLog(CaptchaInterceptor.class);

	/**
	 * 主要检测验证码字符串是否输入正确
	 */
	@Override
	public boolean preHandle(HttpServletRequest request,
			HttpServletResponse response, Object handler) throws Exception {
		if (handler instanceof HandlerMethod) {
			Method method = ((HandlerMethod) handler).getMethod();// 获取请求的方法
			MethodHandler anno = method.getAnnotation(MethodHandler.class);
			boolean blValid = true;
			if (anno != null
					&& MethodHandlerType.contain(anno.types(),
							MethodHandlerType.captch) > -1) {
				// getSession(false) creates no session, so with no session strServer stays null
				// and the check fails.
				HttpSession session = request.getSession(false);
				String strServer = session != null ? (String) session
						.getAttribute(Constants.CAPTCHA_SESSION_NAME) : null;
				// 验证码只能使用一次
				if (session != null)
					session.removeAttribute(Constants.CAPTCHA_SESSION_NAME);
				String strClient = StringUtils.trimToEmpty(request
						.getParameter(Constants.CAPTCHA_INPUT_NAME));
				// equalsIgnoreCase returns false for a null argument, so a missing session value
				// rejects even empty input.
				blValid = strClient.equalsIgnoreCase(strServer);
			}
			if (!blValid)
				response.sendRedirect(errorUrl);
			return blValid;
		} else {
			// Handlers that are not a HandlerMethod skip the check and go on through the adapter's
			// default.
			return super.preHandle(request, response, handler);
		}
	}

	private String errorUrl = "/error/501";

	public void setErrorUrl(String errorUrl) {
		this.errorUrl = errorUrl;
	}

}
