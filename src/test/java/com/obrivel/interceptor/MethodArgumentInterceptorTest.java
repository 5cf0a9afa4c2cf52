/*
 * Checks that an interceptor can resolve a handler argument before the handler runs, using the
 * binder setup the controller declares. A MethodArgumentInterceptor subclass stores the resolved
 * first parameter as a request attribute. A web context loaded from method-argument.xml serves a
 * controller whose Date parameter needs its @InitBinder editor.
 */
package com.obrivel.interceptor;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.propertyeditors.CustomDateEditor;
import org.springframework.mock.web.MockServletContext;
import org.springframework.stereotype.Controller;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

public class MethodArgumentInterceptorTest {

	/** Resolves the handler's first parameter before the handler runs. */
	public static class FirstArgumentInterceptor extends MethodArgumentInterceptor {
		@Autowired
		public FirstArgumentInterceptor(RequestMappingHandlerAdapter adapter) {
			super(adapter);
		}

		@Override
		public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
				throws Exception {
			// Only the first parameter is resolved, which for day is the Date taken from the d
			// parameter.
			HandlerMethod method = (HandlerMethod) handler;
			request.setAttribute("resolved", resolveArgument(request, response, method, method.getMethodParameters()[0]));
			return true;
		}
	}

	@Controller
	public static class DayController {
		@InitBinder
		public void initBinder(WebDataBinder binder) {
			// With allowEmpty false, an empty value is rejected rather than bound as null.
			binder.registerCustomEditor(Date.class, new CustomDateEditor(new SimpleDateFormat("yyyyMMdd"), false));
		}

		@RequestMapping("/day")
		@ResponseBody
		public String day(@RequestParam("d") Date day) {
			return "day";
		}
	}

	@Test
	public void resolvesTheParameterWithTheControllersBinder() throws Exception {
		XmlWebApplicationContext ctx = new XmlWebApplicationContext();
		ctx.setServletContext(new MockServletContext());
		ctx.setConfigLocation("classpath:method-argument.xml");
		ctx.refresh();
		MockMvc mvc = MockMvcBuilders.webAppContextSetup(ctx).build();
		// The attribute must equal the same day parsed from the dashed form, so the interceptor's
		// conversion used the controller's yyyyMMdd editor; the body shows the handler still ran
		// after preHandle returned true.
		mvc.perform(get("/day").param("d", "20150102"))
				.andExpect(request().attribute("resolved", new SimpleDateFormat("yyyy-MM-dd").parse("2015-01-02")))
				.andExpect(content().string("day"));
		// The test builds this context by hand, so it closes it here.
		ctx.close();
	}
}
