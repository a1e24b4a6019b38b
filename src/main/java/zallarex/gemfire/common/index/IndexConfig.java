/*
 * Copies the name, type, indexed expression and from clause of a query Index when constructed, and
 * holds them apart from the Index object.
 */
package zallarex.gemfire.common.index;

import com.gemstone.gemfire.cache.query.Index;
import com.gemstone.gemfire.cache.query.IndexType;

/**
 * The remembered definition of an index, so that a disabled index can be created again.
 */
public class IndexConfig {
	private String name;
	private IndexType type;
	private String expression;
	private String fromclause;

	/**
	 * Takes a snapshot, so later changes to the Index do not show here.
	 */
	public IndexConfig(Index index) {
		this.name = index.getName();
		this.type = index.getType();
		this.expression = index.getIndexedExpression();
		this.fromclause = index.getFromClause();
	}

	public String getName() {
		return name;
	}

	public IndexType getType() {
		return type;
	}

	public String getExpression() {
		return expression;
	}

	public String getFromclause() {
		return fromclause;
	}

	@Override
	public String toString() {
		return name + " [type=" + type + ", expression=" + expression + ", from=" + fromclause + "]";
	}
}
