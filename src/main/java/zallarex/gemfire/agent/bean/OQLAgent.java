package zallarex.gemfire.agent.bean;

import com.gemstone.gemfire.cache.query.QueryService;
import com.gemstone.gemfire.cache.query.SelectResults;

import zallarex.gemfire.agent.form.OQLAgentResultForm;
import zallarex.gemfire.agent.helper.CommonHelper;
import zallarex.messaging.gemfire.util.GemfireResourceRepo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * An OQLAgent class will be served as an implementation of OQLAgentMBean
 * interface.
 */
public class OQLAgent implements OQLAgentMBean {

	/**
	 * ROLE: Support
	 * 
	 * executeQuery a oql.
	 */
	@Override
	public List<String> executeQuery(String oql, String readableMethod,
			Integer topsize) throws Exception {
		// A null topsize throws NullPointerException on unboxing at the next check.
		if (CommonHelper.isEmpty(oql)) {
			throw new IllegalArgumentException("oql can not be null or empty!");
		}
		// Zero or negative sizes are raised to 1 so the LIMIT clause stays valid.
		if (topsize <= 0) {
			topsize = 1;
		}
		List<String> results = new ArrayList<String>();
		// Any ".size" word, in any case, is taken as a count query and gets no LIMIT, nor does a
		// query that already ends in a LIMIT.
		if (!isCountQuery(oql) && !Pattern.compile("\\slimit\\s+\\d+\\s*$", Pattern.CASE_INSENSITIVE).matcher(oql).find())
			oql += " limit " + topsize;
		OQLAgentResultForm form = OQLAgent.executeQuery(
				GemfireResourceRepo.getCache().getQueryService(), oql,
				readableMethod);
		results.add("Time Consume: " + form.getTimeConsume() + " ms.");
		if (form.getSelectResults() == null
				|| form.getSelectResults().size() == 0) {
			results.add("0 result matches");
		} else {
			// The count is the capped result size, so it never exceeds topsize unless the query is
			// a count query or has its own LIMIT.
			results.add(form.getSelectResults().size()
					+ " results match, return top " + topsize + ".");
		}
		for (int i = 0; form.getSelectResults() != null
				&& i < form.getSelectResults().size() && i < topsize; i++) {
			results.add((i + 1) + ". " + form.getSelectResults().get(i));
		}
		return results;
	}

	private boolean isCountQuery(String oql) {
		// ".size" as a whole word, so a name that ends in "size", such as "fileSize", does not match.
		Pattern ptn = Pattern.compile("(\\s*)\\.size\\b", Pattern.CASE_INSENSITIVE);
		return ptn.matcher(oql).find();
	}

	@Override
	public List<String> executeQuery(String oql, Integer topsize)
			throws Exception {
		// A null readableMethod is passed on to CommonHelper.invokeMethod for each non-null entry.
		return this.executeQuery(oql, null, topsize);
	}

	private static OQLAgentResultForm executeQuery(QueryService queryService,
			String oql, String readableMethod) throws Exception {
		OQLAgentResultForm form = new OQLAgentResultForm();

		// Timing covers execution only, not the conversion of results to strings.
		long start = System.currentTimeMillis();
		Object result = queryService.newQuery(oql).execute();
		long end = System.currentTimeMillis();

		form.setTimeConsume(end - start);

		List<String> selectResults = new ArrayList<String>();
		// if the result type is a SelectResults type.
		if (result instanceof SelectResults) {
			SelectResults rs = (SelectResults) result;
			Iterator<?> it = rs.iterator();
			while (it.hasNext()) {
				Object entryValue = it.next();
				Object returnObj = null;
				if (entryValue != null) {
					returnObj = CommonHelper.invokeMethod(entryValue,
							readableMethod);
				}
				// Null entries appear as the string "null".
				selectResults.add("" + returnObj);
			}
		} else {
			// Non-collection results, such as a count, become a single line.
			selectResults.add("" + result);
		}

		form.setSelectResults(selectResults);

		return form;
	}

}
