/*
 * Holds the paging state for one query and runs the count query and then the page query through
 * SpringDao. Both constructors raise the page number and size to at least 1; the map-based one
 * reads them from a search-condition map. countPage then fixes the total rows and pages, clamps
 * the page number, and writes these values back into that map. The static helpers move search
 * conditions between request parameters, the session (under an identy key), and the Spring Model.
 */
package com.obrivel.pagination;

import com.obrivel.Constants;
import com.obrivel.http.RequestUtil;
import com.obrivel.repository.SpringDao;
import com.obrivel.util.MathUtils;
import com.obrivel.util.ObjectUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.MethodUtils;
import org.springframework.cache.Cache;
import org.springframework.ui.Model;
import org.springframework.web.context.request.WebRequest;

/**
 * 分页查询的辅助方法工具类<br/>
 * 内部查询采用{@link SpringDao}完成
 * 
 * 
 */
public class PaginationHelper {

	private int pageNo = 0;
	private int pageSize = 0;
	private int totalRows = 0;
	private int totalPage = 0;
	private Cache cache = null;
	private SpringDao repository = null;
	private Map<String, Object> searchCondition = null;

	/**
	 * Page number and size below 1 are raised to 1; pageno 0 becomes page 1.
	 */
	public PaginationHelper(SpringDao repository, Cache cache, int pageno,
			int pagesize) {
		this.cache = cache;
		this.repository = repository;
		pageNo = pageno < 1 ? 1 : pageno;
		pageSize = pagesize < 1 ? 1 : pagesize;
	}

	/**
	 * The map is kept by reference, so countPage's totals become visible to whoever holds it, such
	 * as the session or model.
	 */
	public PaginationHelper(SpringDao repository, Cache cache,
			Map<String, Object> searchCondition) {
		this.cache = cache;
		this.repository = repository;
		this.searchCondition = searchCondition;
		// A missing page number defaults to 1 and a missing page size to 20; the same values are
		// used when toInt cannot convert.
		int page_no = RequestUtil.isEmpty(searchCondition, Constants.PAGINATION_PAGE_NO) ? 1
				: MathUtils.toInt(searchCondition.get(Constants.PAGINATION_PAGE_NO), 1);
		int page_size = RequestUtil.isEmpty(searchCondition, Constants.PAGINATION_PAGE_SIZE) ? 20
				: MathUtils.toInt(searchCondition.get(Constants.PAGINATION_PAGE_SIZE),
						20);
		pageNo = page_no < 1 ? 1 : page_no;
		pageSize = page_size < 1 ? 1 : page_size;
	}

	/**
	 * 将分页查询条件searchParameters存放在服务器的session（通过request）中以备后用<br/>
	 * 注意如果requst已经commit，则会抛出IllegalStateException<br/>
	 * 还需要注意的是如果searchParameters包含了session中成员对象的信息，则存入session的searchParameters会非常大
	 * 
	 * @param request
	 * @param identy
	 *            存放在session中的标识，一般为模块标识，防止无关信息影响到该模块下的查询结果
	 * @param searchParameters
	 */
	public static void saveServerCondition(WebRequest request, String identy,
			Map<String, Object> searchParameters) {
		// The old entry is removed first, so passing null or an empty map clears the stored
		// condition instead of leaving a stale one.
		if (request != null && !ObjectUtils.isEmpty(identy)) {
			request.removeAttribute(identy, WebRequest.SCOPE_SESSION);
			if (searchParameters != null && !searchParameters.isEmpty())
				request.setAttribute(identy, searchParameters,
						WebRequest.SCOPE_SESSION);
		}
	}

	/**
	 * 获取session中列表查询中已经被缓存的查询条件对象
	 * 
	 * @param request
	 * @param identy
	 * @param newSearch
	 *            默认采用session中分页记录的查询条件 <br/>
	 *            newSearch=true表示采用POST中提交的查询条件作为分页查询条件 <br/>
	 * @param history
	 *            是否采用session中分页中上次记录的查询条件，该选项具有最高优先级 <br/>
	 * @return 存储查询条件的Map对象
	 */
	public static Map<String, Object> getServerCondition(WebRequest request,
			String identy, boolean newSearch, boolean history) {
		Map<String, Object> mapSearch = null;
		// newSearch is checked before history, so history only takes effect when newSearch is
		// false.
		if (newSearch) {// 采用新的历史记录POST请求
			mapSearch = RequestUtil.cleanParameterMap(request.getParameterMap());
			// A new search keeps the page size from the session when the request omits it; the
			// page number is not carried over.
			if (RequestUtil.isEmpty(mapSearch, Constants.PAGINATION_PAGE_SIZE)) {// 没有传递每页的参数则自动获取之前默认的每页大小
				Map<String, Object> sessionForm = getSearchParameters(request,
						identy);
				if (!RequestUtil.isEmpty(sessionForm, Constants.PAGINATION_PAGE_SIZE))
					mapSearch.put(Constants.PAGINATION_PAGE_SIZE, sessionForm.get(Constants.PAGINATION_PAGE_SIZE));
			}
		} else {// 根据req从session中获取form的上次记录
			mapSearch = getSearchParameters(request, identy);
			if (mapSearch == null) {// 没有历史条件则重新new
				mapSearch = new HashMap<String, Object>();
			}
			// Request parameters override same-named keys of the stored condition; with history
			// set, the stored map is returned as it is.
			if (!history) {// 采用历史查询条件则不覆盖
				Map<String, Object> reqForm = RequestUtil
						.cleanParameterMap(request.getParameterMap());
				// 根据请求条件设置添加或覆盖搜索条件
				mapSearch.putAll(reqForm);
			}
		}
		return mapSearch;
	}

	/**
	 * 将searchParameters和查询的查询结果searchResult分别存入model中<br/>
	 * model中增加"resultList"属性标识查询结果对象（searchResult），
	 * 额外型参数增加标识标识在前面添加“search.”字符串<br/>
	 * 如执行saveClientCondition(request, model, params(Map{name:nick, age:10}),
	 * pssList)
	 * 后将在model得到属性名字为search.name=nick，search.age=10和resultList=pssList
	 * <br/>
	 * 
	 */
	public static void saveClientCondition(WebRequest request, Model model,
			Map<String, Object> searchParameters, Object searchResult) {
		if(searchResult!=null)
			model.addAttribute(Constants.SEARCH_RESULT_LIST, searchResult);
		Map.Entry<String, Object> entry = null;
		// searchParameters must not be null. Each key is copied into the model with the
		// SEARCH_INPUT_PREFIX in front, and getClientCondition reverses this.
		for (Iterator<Map.Entry<String, Object>> it = searchParameters.entrySet()
				.iterator(); it.hasNext();) {
			entry = it.next();
			model.addAttribute(
					new StringBuffer(Constants.SEARCH_INPUT_PREFIX).append(entry.getKey())
							.toString(), entry.getValue());
		}
	}

	/**
	 * 将request中查询参数名字以"search."开头的参数取出并返回，如"search.name"，则取出"name"作为key
	 * 
	 * @param request
	 * @return
	 */
	public static Map<String, Object> getClientCondition(WebRequest request) {
		Map<String, Object> requestParameters = RequestUtil
				.cleanParameterMap(request.getParameterMap());
		Map<String, Object> searchParameters = new HashMap<String, Object>();
		String strKey = null;
		Map.Entry<String, Object> entry = null;
		for (Iterator<Map.Entry<String, Object>> it = requestParameters.entrySet()
				.iterator(); it.hasNext();) {
			entry = it.next();
			strKey = entry.getKey();
			// Parameters without the prefix are dropped; the prefix followed by "name" comes back
			// as key "name".
			if (strKey.startsWith(Constants.SEARCH_INPUT_PREFIX)) {
				searchParameters.put(strKey.substring(Constants.SEARCH_INPUT_PREFIX.length()),
						entry.getValue());
			}
		}
		return searchParameters;
	}

	/**
	 * 根据sql参数进行分页查询
	 * 
	 * @param countsql
	 *            统计SQL
	 * @param querysql
	 *            查询SQL
	 * @param params
	 *            参数数组
	 * @return
	 */
	public List<Map<String, Object>> queryByPage(String countsql,
			String querysql, Object[] params, int[] paramTypes) {
		// Returns null for a missing repository, an empty SQL string, or zero counted rows, so
		// callers must treat null as "no page".
		if (repository == null || ObjectUtils.isEmpty(countsql)
				|| ObjectUtils.isEmpty(querysql)) {
			return null;
		}
		// The count must run first, because it sets totalRows and clamps pageNo before the page
		// query uses it.
		countPage(countsql, params,paramTypes);
		if (totalRows < 1) {
			return null;
		}
		return repository.queryByPage(querysql, params, paramTypes, pageNo,
				pageSize, cache);
	}

	/**
	 * 根据sql参数进行分页查询
	 * 
	 * @param countsql
	 *            统计SQL
	 * @param querysql
	 *            查询SQL
	 * @param params
	 *            参数数组
	 * @return
	 */
	public Object[][] queryForArray(String countsql, String querysql,
			Object[] params, int paramTypes[], Boolean withTitle) {
		if (repository == null || ObjectUtils.isEmpty(countsql)
				|| ObjectUtils.isEmpty(querysql)) {
			return null;
		}
		countPage(countsql, params,paramTypes);
		if (totalRows < 1) {
			return null;
		}
		// Unlike queryByPage, which passes page values to the repository, this wraps the SQL in
		// paging syntax for the repository's database type first.
		String str = PaginationUtils.paginationSQL(querysql, pageNo, pageSize,
				repository.getDbType());
		return repository.queryForArray(str, params, paramTypes, withTitle,
				cache);
	}

	/**
	 * 
	 * 统计分页信息，初始化后调用此方法
	 * 
	 * @param countsql
	 *            统计SQL
	 * @param params
	 *            参数数组
	 */
	private void countPage(String countsql, Object[] params, int[] paramTypes) {
		if (repository == null || ObjectUtils.isEmpty(countsql)) {
			return;
		}
		totalRows = repository.queryForObject(countsql, params, paramTypes,
				Integer.class).intValue();
		// Rounds up: 45 rows with page size 20 gives 45 / 20 = 2, plus 1 for the remainder 5, so 3
		// pages; a requested page 5 is then clamped to 3.
		totalPage = totalRows % pageSize == 0 ? totalRows / pageSize
				: totalRows / pageSize + 1;
		// With zero rows totalPage is 0, and a page number of 1 is then set to 0.
		pageNo = (pageNo > totalPage) ? totalPage : (pageNo < 1 ? 1 : pageNo);
		if (searchCondition != null) {
			searchCondition.put(Constants.PAGINATION_PAGE_NO, pageNo);
			searchCondition.put(Constants.PAGINATION_PAGE_SIZE, pageSize);
			searchCondition.put(Constants.PAGINATION_TOTAL_ROWS, totalRows);
			searchCondition.put(Constants.PAGINATION_TOTAL_PAGE, totalPage);
		}
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getTotalRows() {
		return totalRows;
	}

	public int getTotalPage() {
		return totalPage;
	}

	/**
	 * 查询方法（用于get请求方式）,这里需要对参数带有Map类型的进行转换
	 * 
	 * @param request
	 * @param model
	 * @param identy
	 * @param service
	 * @param searchMethod
	 * @param searchParameters
	 * @param parameterTypes
	 * @param setparameter
	 * @throws Exception
	 */
	public static void doGetSearch(WebRequest request, Model model,
			String identy, Object service, String searchMethod,
			Object[] searchParameters, Class[] parameterTypes,
			boolean setparameter) throws Exception {
		Map<String, Object> sessionForm = getSearchParameters(request, identy);
		if (sessionForm == null) {
			sessionForm = new HashMap<String, Object>();
		}
		// 可以根据条件决定是否将request中的参数加入进来
		if (setparameter)
			sessionForm.putAll(RequestUtil.cleanParameterMap(request
					.getParameterMap()));
		// The caller's array is changed in place: slot 0 is overwritten with the condition map.
		if (searchParameters != null)
			searchParameters[0] = sessionForm;
		else
			searchParameters = new Object[] { sessionForm };
		// Explicit parameter types are used only when their count matches the arguments; otherwise
		// MethodUtils infers them from the argument classes.
		if (parameterTypes != null
				&& parameterTypes.length == searchParameters.length) {
			model.addAttribute(
					Constants.SEARCH_RESULT_LIST,
					MethodUtils.invokeMethod(service, searchMethod,
							searchParameters, parameterTypes));
		} else {
			model.addAttribute(Constants.SEARCH_RESULT_LIST, MethodUtils.invokeMethod(service,
					searchMethod, searchParameters));
		}
		// Conditions go into the model without the search prefix, then are stored back in the
		// session for the next GET.
		model.addAllAttributes(sessionForm);
		saveServerCondition(request, identy, sessionForm);
	}

	/**
	 * post请求已经包含了页面请求表单中的所有参数，因此这里可以不使用session中的内容，指定session中的搜索条件有时候反而是不合适的<br/>
	 * 如果页面需要自动增加的参数，不要放在field的form中，即使用h:hidden直接生成即可
	 * 
	 * @param request
	 * @param model
	 * @param identy
	 * @param service
	 * @param searchMethod
	 * @param searchParameters
	 * @param parameterTypes
	 * @throws Exception
	 */
	public static void doPostSearch(WebRequest request, Model model,
			String identy, Object service, String searchMethod,
			Object[] searchParameters, Class[] parameterTypes) throws Exception {
		// Only this request's parameters are used, so earlier session conditions do not leak in
		// apart from the page size.
		Map<String, Object> mapForm = new HashMap<String, Object>();
		mapForm.putAll(RequestUtil
				.cleanParameterMap(request.getParameterMap()));
		if (RequestUtil.isEmpty(mapForm, Constants.PAGINATION_PAGE_SIZE)) {// 没有传递每页的参数则自动获取之前默认的每页大小
			Map<String, Object> sessionForm = getSearchParameters(request,
					identy);
			if (!RequestUtil.isEmpty(sessionForm, Constants.PAGINATION_PAGE_SIZE))
				mapForm.put(Constants.PAGINATION_PAGE_SIZE, sessionForm.get(Constants.PAGINATION_PAGE_SIZE));
		}
		if (searchParameters != null)
			searchParameters[0] = mapForm;
		else
			searchParameters = new Object[] { mapForm };
		if (parameterTypes != null
				&& parameterTypes.length == searchParameters.length) {
			model.addAttribute(
					Constants.SEARCH_RESULT_LIST,
					MethodUtils.invokeMethod(service, searchMethod,
							searchParameters, parameterTypes));
		} else {
			model.addAttribute(Constants.SEARCH_RESULT_LIST, MethodUtils.invokeMethod(service,
					searchMethod, searchParameters));
		}
		model.addAllAttributes(mapForm);
		saveServerCondition(request, identy, mapForm);
	}

	/**
	 * 获取存放在session中的分页查询条件请求参数<br/>
	 * 
	 * @param request
	 * @param identy
	 *            存放在session中的标识，一般为模块标识，防止无关信息影响到该模块下的查询结果
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> getSearchParameters(WebRequest request,
			String identy) {
		// Returns null for a null request or empty identy, which every caller handles by starting
		// a new map or skipping the page size.
		if (request != null && !ObjectUtils.isEmpty(identy))
			return (Map<String, Object>) request.getAttribute(identy,
					WebRequest.SCOPE_SESSION);
		return null;
	}

}
