/*
 * Shared compile-time keys and values for the GemFire messaging code: integer codes, names of
 * configuration properties, fixed values some of those properties take, batch-job attribute names
 * and security-related keys; the class holds no logic.
 */
package zallarex.messaging.gemfire;

public class GemfireConstants {
	/**
	 * Three distinct int codes numbered 0 to 2, so each can be told apart by a plain == comparison
	 * or a switch.
	 */
	public static final int POK_DISTRIBUT_SYSTEM = 0;
	public static final int POK_CACHE = 1;
	public static final int POK_REGION = 2;
	public static final String PROPNAME_MESSAGE_KEY = "message.key";
	/**
	 * Prefix shared by the message.callback.* names further down; each PROPNAME_MESSAGE_CALLBACK_*
	 * value is this prefix followed by one suffix, so a startsWith check on it matches all of
	 * them.
	 */
	public static final String PROPNAME_MESSAGE_CALLBACK_PREFIX = "message.callback.";
	public static final String PROPNAME_TRANSFORMER = "transformer";
	public static final String PROPNAME_KEY_TRANSFORMER = "key.transformer";
	public static final String PROPNAME_REGISTER_INTEREST_REGEX = "registerInterestRegex";
	public static final String PROPNAME_REGISTER_INTEREST = "registerInterest";
	public static final String PROPNAME_CHECK_ON_SUBSCRIBED_DATA = "checkOnSubscribedData";
	public static final String PROPNAME_IS_BULK_PUBLISH = "isBulkPublish";
	/**
	 * Paired by name with the two PROPVALUE_LOAD_TYPE_* values right below, "file" and "dynamic".
	 */
	public static final String PROPNAME_LOAD_TYPE = "loadType";
	public static final String PROPVALUE_LOAD_TYPE_FILE = "file";
	public static final String PROPVALUE_LOAD_TYPE_DYNAMIC = "dynamic";
	public static final String PROPNAME_TARGET_REGION = "targetRegion";

	public static final String PROPNAME_IS_LOCAL_QUERY_KEY = "isLocalQuery";
	public static final String PROPNAME_OQL = "oql";
	public static final String PROPNAME_APP_CONFIG_FILE = "app-config-file-new";
	
	public static final String PROPNAME_GEMFIRE_REGION_PROVIDER = "gemfire-region-provider";
	public static final String PROPNAME_QUERY_HINT_REGION = "QueryHint";
	public static final String PROPNAME_PUB_HINT_REGION = "PubHint";
	public static final String PROPNAME_REQUEST = "request";
	public static final String PROPNAME_ENABLE_OQL_NORMALIZE = "enableOQLNormalize";
	
	/**
	 * batch msg properties name
	 * //PROPNAME_MESSAGE_CALLBACK_PREFIX + "XXXXX" format
	 */
	public static final String PROPNAME_MESSAGE_CALLBACK_USERNAME = "message.callback.username";
	public static final String PROPNAME_MESSAGE_CALLBACK_IPADDRESS = "message.callback.ipaddress";
	public static final String PROPNAME_MESSAGE_CALLBACK_COB_PROPAGATE = "message.callback.cob_propagate";
	public static final String PROPNAME_MESSAGE_CALLBACK_IGNORE_CREATE = "message.callback.ignore_create";
	public static final String PROPNAME_MESSAGE_CALLBACK_JOBID = "message.callback.jobID";
	public static final String PROPNAME_MESSAGE_CALLBACK_MODEL = "message.callback.model";
	public static final String BATCH_JOB_START = "START";
	public static final String BATCH_JOB_END = "END";
	
	/**
	 * Attribute names for batch jobs are case-sensitive strings with mixed capitals such as
	 * "dSPRegnNm", so lookups must match them exactly.
	 */
	public static final String BATCH_JOB_ATTR_SRCSYS = "srcSys";
	public static final String BATCH_JOB_ATTR_REGNC = "regnC";
	public static final String BATCH_JOB_ATTR_CONTRIBSYS = "contribSys";
	public static final String BATCH_JOB_ATTR_CONTRIBTYP = "contribTyp";
	public static final String BATCH_JOB_ATTR_DATAVALTYP = "dataValTyp";
	public static final String BATCH_JOB_ATTR_DATAVAL = "dataVal";
	public static final String BATCH_JOB_ATTR_DSPREGNNM = "dSPRegnNm";
	
	
	//*************security setting property key name****************
	public static final String PROPNAME_SERVER_SECURITY_WORKSPACE = "security-server-workspace";
	/**
	 * These "security-server-" keys also begin with "security-";
	 * GemfireResourceRepo.setupSecurityProperties copies every source key with that prefix into
	 * the GemFire properties, so they are carried along whenever they appear in its source
	 * properties.
	 */
	public static final String PROPNAME_SERVER_SECURITY_PROPERTY_SETTING = "security-server-property-setting";
	public static final String PROPNAME_SERVER_SECURITY_XML_FILE = "security-server-auth-xml";
	public static final String PROPNAME_SERVER_SECURITY_FUNCTIONALIDS = "security-server-functionalids";
	public static final String PROPNAME_SERVER_SECURITY_PRIVATE_KEYSTORE = "security-server-keystorepath";
	
	
	public static final String PROPNAM_JDBC_CMD_RREGION_FACTORY = "cmd-region-factory";
	
	/**
	 * The same "security-" prefix rule applies here; PROPNAME_SECURITY_USERNAME and
	 * PROPNAME_SECURITY_PASSWORD hold the same strings as GemfireResourceRepo's
	 * PROP_KEY_SECURITY_USERNAME and PROP_KEY_SECURITY_PASSWORD, which the repository overwrites
	 * from "Username" and "Password" entries when those are present.
	 */
	public static final String PROPNAME_KEYSTORE = "security-keystore";
	public static final String PROPNAME_SECURITY_USERNAME = "security-username";
	public static final String PROPNAME_SECURITY_PASSWORD = "security-password";
	public static final String PROPNAME_SECURITY_ENV = "security-env";
	
	public static final String PROPNAME_SECURITY_HOST = "security-host";	
	public static final String PROPNAME_SECURITY_PID = "security-pid";	
	
	public static final String WORK_SPACE_NAME = "GEMFIRE_SECURITY_SPACE";
	public static final String KEY_STORE_ALIAS_NAME = "gemfire.environment";
	public static final String KEYSTORE_PASSWORD = "changeit"; 
	/**
	 * Declared static but not final, so unlike its neighbours its value can be reassigned at
	 * runtime and is not inlined into other classes as a compile-time constant.
	 */
	public static String DTI_REGION = "ny";
	
	public static final String KEY_STORE_FILE_NAME = "gemfire.keystore";
	public static final String SERVER_KEY_STORE_FILE_NAME = "gemfire-security.keystore";
	public static final String SECURITY_SESSION_MANAGER ="";
	/**
	 * These dotted names do not start with "security-", so setupSecurityProperties does not copy
	 * them into the GemFire properties.
	 */
	public static final String SECURITY_SETTING_MANAGER = "security.setting.manager";
	public static final String GEMFIRE_SECURITY_AUTHENTICATOR = "gemfire.security.authenticator";
	public static final String SECURITY_ACCESSOR_ENABLE="security.accessor.enable";
	public static final String FILE_RESOURCE="file.resource";
	public static final String SECURITY_ACCESSOR_CONTROL="security.accessor.control";
	public static final String POST_SECURITY_ENABLE = "gemfire.post.security.enable";
}
