/*
 * Runs the captcha interceptor in a standalone MockMvc around two handlers, one marked for captcha
 * checking and one not. A POST to the marked handler reaches it only when the captcha parameter
 * matches the code kept in the session. Otherwise the interceptor redirects to /error/501 and the
 * handler writes nothing.
 */
package com.obrivel.interceptor;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import com.obrivel.anno.MethodHandler;
import com.obrivel.anno.MethodHandlerType;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.stereotype.Controller;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

public class CaptchaInterceptorTest {

	@Controller
	public static class FormController {
		@RequestMapping("/save")
		@ResponseBody
		@MethodHandler(types = { MethodHandlerType.log, MethodHandlerType.captch })
		public String save() {
			return "saved";
		}

		@RequestMapping("/open")
		@ResponseBody
		public String open() {
			return "open";
		}
	}

	private MockMvc mvc;

	@Before
	public void setUp() {
		mvc = MockMvcBuilders.standaloneSetup(new FormController()).addInterceptors(new CaptchaInterceptor()).build();
	}

	@Test
	public void rightCodeReachesTheHandler() throws Exception {
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("captcha_code", "AbC1");
		// The parameter has spaces and a different letter case from the session's code and still
		// passes, so the comparison trims and ignores case.
		mvc.perform(post("/save").session(session).param("captcha", " abc1 "))
				.andExpect(status().isOk()).andExpect(content().string("saved"));
		// a solved code is used up
		mvc.perform(post("/save").session(session).param("captcha", "abc1")).andExpect(redirectedUrl("/error/501"));
	}

	@Test
	public void wrongEmptyOrSessionlessRedirects() throws Exception {
		mvc.perform(post("/save").sessionAttr("captcha_code", "AbC1").param("captcha", "abc2"))
				.andExpect(redirectedUrl("/error/501")).andExpect(content().string(""));
		mvc.perform(post("/save").sessionAttr("captcha_code", "AbC1").param("captcha", ""))
				.andExpect(redirectedUrl("/error/501"));
		// With no code in the session, even a plausible answer is refused.
		mvc.perform(post("/save").param("captcha", "abc1")).andExpect(redirectedUrl("/error/501"));
		// A handler without the captcha marker passes untouched.
		mvc.perform(post("/open")).andExpect(content().string("open"));
	}
}
