package zallarex.mgmt.jmx.filter;

/**
 * The filter is used to choose 'useful' attributes 
 * and operations from the original target object.
 */
public interface IMBeanFilter<T> {

	/**
	 * The filter method. 
	 * @param t	the object to be filtered.
	 * @return	<tt>true</tt> to indicate that <tt>t</tt> is 'used', -or-
	 * 			<tt>false</tt> to indicate that <tt>t</tt> is not 'used'.
	 * 					
	 */
	public boolean filter(T t);
	
	/**
	 * The no operation impl. of the <tt>IMBeanFilter</tt>
	 * interface.
	 */
	public static class NoFilter implements IMBeanFilter<String>{
		/**
		 * Accepts every name, so nothing is filtered out.
		 */
		@Override
		public boolean filter(String t) {
			return true;
		}
	}
}
