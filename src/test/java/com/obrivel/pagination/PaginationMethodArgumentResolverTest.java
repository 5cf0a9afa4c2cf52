/*
 * Checks how @Pagination arguments, resolved by PaginationMethodArgumentResolver, carry search
 * conditions across requests in one session. Each handler hands its MapWrapper's map to keep,
 * which saves it back under the key user, so the next request starts from it. The test then reads
 * the map the handler last saw.
 */
package com.obrivel.pagination;

import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.stereotype.Controller;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;

public class PaginationMethodArgumentResolverTest {

	@Controller
	public static class UserController {
		/**
		 * The handler writes this field and the test reads it; MockMvc runs the handler on the
		 * test's own thread.
		 */
		Map<String, Object> last;

		@RequestMapping("/list")
		@ResponseBody
		public String list(@Pagination("user") MapWrapper search, WebRequest request) {
			return keep(search, request);
		}

		@RequestMapping("/new")
		@ResponseBody
		public String newSearch(@Pagination(value = "user", newSearch = true) MapWrapper search, WebRequest request) {
			return keep(search, request);
		}

		@RequestMapping("/history")
		@ResponseBody
		public String history(@Pagination(value = "user", history = true) MapWrapper search, WebRequest request) {
			return keep(search, request);
		}

		private String keep(MapWrapper search, WebRequest request) {
			last = search.getMap();
			// Saving here is what lets the next request see this request's conditions.
			PaginationHelper.saveServerCondition(request, "user", last);
			return "ok";
		}
	}

	@Test
	public void conditionsAreKeptInTheSession() throws Exception {
		UserController controller = new UserController();
		MockMvc mvc = MockMvcBuilders.standaloneSetup(controller)
				.setCustomArgumentResolvers(new PaginationMethodArgumentResolver()).build();
		MockHttpSession session = new MockHttpSession();

		mvc.perform(post("/list").session(session).param("name", "a").param("pagesize", "5"));
		// The GET adds pageno, and the result is merged with the name and pagesize saved by the
		// POST.
		mvc.perform(get("/list").session(session).param("pageno", "2"));
		assertEquals("a", controller.last.get("name"));
		assertEquals("5", controller.last.get("pagesize"));
		assertEquals("2", controller.last.get("pageno"));

		// newSearch takes only the request, keeping the session's pagesize
		mvc.perform(post("/new").session(session).param("name", "b"));
		assertEquals("b", controller.last.get("name"));
		assertEquals("5", controller.last.get("pagesize"));
		// The earlier pageno is not carried into the new search.
		assertNull(controller.last.get("pageno"));

		// history ignores the request
		mvc.perform(get("/history").session(session).param("name", "c"));
		// The name saved by the previous search survives.
		assertEquals("b", controller.last.get("name"));
	}
}
