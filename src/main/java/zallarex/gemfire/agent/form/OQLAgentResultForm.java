/*
 * Serializable holder that pairs a list of select result strings with a long time value for one
 * query; both fields are set and read only through plain accessors.
 */
package zallarex.gemfire.agent.form;

import java.io.Serializable;
import java.util.List;

public class OQLAgentResultForm implements Serializable{

	private static final long serialVersionUID = 1L;

	private long	timeConsume;
	private List<String> selectResults;
	
	public List<String> getSelectResults() {
		return selectResults;
	}

	public void setSelectResults(List<String> selectResults) {
		this.selectResults = selectResults;
	}

	public long getTimeConsume() {
		return timeConsume;
	}

	public void setTimeConsume(long timeConsume) {
		this.timeConsume = timeConsume;
	}

}
