/*
 * Tests paged reading through SpringDao and PaginationHelper against fresh H2 in-memory databases,
 * including H2's modes for several database types. It also follows search conditions from request
 * parameters into the model and the session, and on into calls made by name to a service's search
 * method.
 */
package com.obrivel.pagination;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.ui.ExtendedModelMap;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.context.request.WebRequest;

import com.obrivel.repository.SpringDao;

public class PaginationHelperTest {

	public static class UserService {
		/**
		 * Echoes the name and pagesize it receives, so the model's result list shows which
		 * condition values reached the service.
		 */
		public List<String> search(Map<String, Object> condition) {
			return Arrays.asList("found " + condition.get("name") + "/" + condition.get("pagesize"));
		}
	}

	private SpringDao dao(String mode, int rows) {
		SpringDao dao = new SpringDao();
		// A nanoTime-based name gives each call its own database, DB_CLOSE_DELAY=-1 keeps it
		// between connections, and mode picks H2's compatibility mode.
		dao.setDataSource(new DriverManagerDataSource("jdbc:h2:mem:page" + System.nanoTime() + ";DB_CLOSE_DELAY=-1" + mode));
		dao.update("create table t (id int)", null, null);
		for (int i = 1; i <= rows; i++) {
			dao.update("insert into t values (?)", new Object[] { i }, null);
		}
		return dao;
	}

	@Test
	public void pagedSqlForEachDatabase() {
		String[][] types = { { ";MODE=Oracle", "oracle" }, { ";MODE=MSSQLServer", "sqlserver" },
				{ ";MODE=PostgreSQL", "postgresql" }, { ";MODE=MySQL", "mysql" } };
		for (String[] type : types) {
			SpringDao dao = dao(type[0], 5);
			dao.setDbType(type[1]);
			// Page 2 with two rows per page skips ids 1 and 2 and must return 3 and 4, whichever
			// paging syntax the dbType selects.
			List<Map<String, Object>> rows = dao.queryByPage("select id from t order by id", null, null, 2, 2);
			assertEquals(type[1], 2, rows.size());
			assertEquals(type[1], 3, ((Number) rows.get(0).get("ID")).intValue());
			assertEquals(type[1], 4, ((Number) rows.get(1).get("ID")).intValue());
		}
	}

	@Test
	public void pagedQueries() {
		SpringDao dao = dao("", 45);
		Map<String, Object> condition = new HashMap<String, Object>();
		condition.put("pageno", "5");
		condition.put("pagesize", " 20 ");
		// The request asks for page 5 of 20 rows over 45 rows. The size is trimmed to 20, which
		// gives 3 pages, so the page is clamped to 3; page 3 starts at row 41 and holds 5 rows.
		// The corrected numbers go back into the condition map as integers.
		PaginationHelper helper = new PaginationHelper(dao, null, condition);
		List<Map<String, Object>> rows = helper.queryByPage("select count(*) from t", "select id from t order by id", null, null);
		assertEquals(5, rows.size());
		assertEquals(41, rows.get(0).get("ID"));
		assertEquals(3, condition.get("pageno"));
		assertEquals(20, condition.get("pagesize"));
		assertEquals(45, condition.get("totalrows"));
		assertEquals(3, condition.get("totalpage"));

		helper = new PaginationHelper(dao, null, 2, 30);
		// Ids above 5 leave 40 rows, and 30 per page gives 2 pages, with page 2 holding ids 36 to
		// 45. The title flag adds a first row of column names, making 11 rows.
		Object[][] array = helper.queryForArray("select count(*) from t where id > ?",
				"select id from t where id > ? order by id", new Object[] { 5 }, null, true);
		assertEquals(2, helper.getTotalPage());
		assertEquals(11, array.length);
		assertArrayEquals(new Object[] { "ID" }, array[0]);
		assertArrayEquals(new Object[] { 36 }, array[1]);

		helper = new PaginationHelper(dao, null, new HashMap<String, Object>());
		// A count of zero yields null rather than an empty list, and zero pages.
		assertNull(helper.queryByPage("select count(*) from t where id > 45", "select id from t where id > 45", null, null));
		assertEquals(0, helper.getTotalPage());
	}

	@Test
	public void conditionsBetweenRequestsAndModel() throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.addParameter("search.name", "a");
		req.addParameter("other", "b");
		WebRequest request = new ServletWebRequest(req);
		// Only parameters starting with search. are kept, with that prefix removed.
		Map<String, Object> condition = PaginationHelper.getClientCondition(request);
		assertEquals(1, condition.size());
		assertEquals("a", condition.get("name"));
		ExtendedModelMap model = new ExtendedModelMap();
		// The prefix is put back for the model, and the result is stored as resultList.
		PaginationHelper.saveClientCondition(request, model, condition, "rows");
		assertEquals("a", model.get("search.name"));
		assertEquals("rows", model.get("resultList"));

		Map<String, Object> session = new HashMap<String, Object>();
		session.put("pagesize", "5");
		session.put("name", "old");
		PaginationHelper.saveServerCondition(request, "user", session);
		req.removeAllParameters();
		req.addParameter("name", "b");
		model = new ExtendedModelMap();
		// The request's name replaces the session's old one while pagesize 5 stays, and the merged
		// map is still the same session object.
		PaginationHelper.doGetSearch(request, model, "user", new UserService(), "search", null, null, true);
		assertEquals(Arrays.asList("found b/5"), model.get("resultList"));
		assertEquals("b", model.get("name"));
		assertSame(session, request.getAttribute("user", WebRequest.SCOPE_SESSION));

		req.removeAllParameters();
		req.addParameter("name", "c");
		model = new ExtendedModelMap();
		// This variant is given an argument array and the parameter types for search, and it
		// stores the new name in the session map.
		PaginationHelper.doPostSearch(request, model, "user", new UserService(), "search", new Object[1], new Class[] { Map.class });
		assertEquals(Arrays.asList("found c/5"), model.get("resultList"));
		assertEquals("c", ((Map<?, ?>) request.getAttribute("user", WebRequest.SCOPE_SESSION)).get("name"));

		PaginationHelper.saveServerCondition(request, "user", null);
		assertNull(request.getAttribute("user", WebRequest.SCOPE_SESSION));
	}
}
