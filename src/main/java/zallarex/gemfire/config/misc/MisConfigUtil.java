/*
 * Reads MiscConfig.xml once into an eagerly built singleton. It indexes the authorization
 * whitelist into role-to-users and user-to-roles maps, then answers lookups against the parsed
 * tree. The "workspace" system property is split on underscores, and its second and third parts
 * select an environment and a location, matched case-insensitively. Methods that use those parts
 * depend on the constructor having parsed the property: when it is absent, some return an empty
 * string or empty Properties, while getLocation throws. Lookups that find no match throw
 * IllegalArgumentException.
 */
package zallarex.gemfire.config.misc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class MisConfigUtil {

    private static final Logger         logger      = Logger.getLogger(MisConfigUtil.class);

    private MisConfigComplexType        rootType;

    /**
     * Built during class initialization, so the XML is read and indexed before getInstance can
     * return.
     */
    private static MisConfigUtil        misConfig   = new MisConfigUtil();

    /**
     * Role name to the user names holding it; the Set drops a user listed twice under one role.
     */
    private Map<String, Set<String>>    groupMember = new HashMap<String, Set<String>>();

    /**
     * User name to roles in declaration order; a user name repeated in the whitelist replaces its
     * earlier list here, while groupMember keeps the union.
     */
    private Map<String, List<String>>   memberGroup = new HashMap<String, List<String>>();

    /**
     * For example "x_dev_ny" gives ["x","dev","ny"]: index 1 selects the environment and index 2
     * the location. Stays null when the property is absent.
     */
    private String[]                    workArg;

    public static MisConfigUtil getInstance() {
        return misConfig;
    }

    private MisConfigUtil()
    {
        this.rootType = (MisConfigComplexType) Helper.readXMLToJava("MiscConfig.xml", "zallarex.gemfire.config.misc");
        String workspace = System.getProperty("workspace");

        init();
        if (workspace != null) {
            workArg = workspace.split("_");
        }
        else {
            logger.info("workspace not found among environment argunments");
        }
    }

    public String getLocation() {
        // Needs at least three parts: "x_dev" splits into two and lands in the exception branch.
        if (workArg != null && workArg.length >= 3) {
            return workArg[2];
        }
        else {
            throw new IllegalStateException("You should call it in daemon OR after workArg has been parsed");
        }
    }

    private void init()
    {
        // One pass fills both maps: each role of a user goes into that user's list and adds the
        // user to the role's set, creating the set on first sight of the role.
        for (VirtualUserType user : rootType.getSecurityConfig().getAuthorizationWhitelist().virtualUser) {
            List<String> roles = new ArrayList<String>();
            for (DefinedRoleType role : user.getDefinedRole()) {
                roles.add(role.name);
                if (groupMember.get(role.name) == null) {
                    Set<String> members = new HashSet<String>();
                    members.add(user.name);
                    groupMember.put(role.name, members);
                }
                else {
                    groupMember.get(role.name).add(user.name);
                }
            }
            memberGroup.put(user.getName(), roles);
        }
    }

    public List<String> getWhiteListUserGroup(final String user)
    {
        // Returns null for an unknown user; the list handed back is the map's own, so changes to
        // it alter the index.
        return memberGroup.get(user);
    }

    public Set<?> getWhiteListGroupMembers(final String group)
    {
        // Null for an unknown group; like the method above, it returns the stored set itself.
        return groupMember.get(group);
    }

    public Properties getparamsByGroupName(final String groupName, final boolean extrenal)
    {
        Properties prop = new Properties();
        // The first group whose name matches exactly, with case, is used. With extrenal set, the
        // workspace-derived keys are merged last and override group params of the same name.
        for (GroupComplexType groupType : rootType.getGroups()) {
            if (groupType.getName().equals(groupName)) {
                for (ParaComplexType param : groupType.getPara()) {
                    prop.put(param.getName(), param.getValue());
                }
                if (extrenal) {
                    Properties exprop = getExtrenalMailparams();
                    prop.putAll(exprop);
                }
                return prop;
            }
        }
        throw new IllegalArgumentException("illegal argument " + groupName);
    }

    private Properties getExtrenalMailparams()
    {
        Properties prop = new Properties();
        if (workArg == null) {
            logger.info("workspace is not found and wordArgs are null and skip it");
            return prop;
        }
        // Indexes 1 and 2 are read below, so a workspace value with fewer than three parts is
        // refused here.
        if (workArg.length < 3) {
            throw new IllegalArgumentException("illegal argument workspace " + String.join("_", workArg));
        }
        for (ENVComplexType environment : rootType.getEnv()) {
            if (environment.getName().equalsIgnoreCase(workArg[1])) {
                for (LocationComplexType locat : environment.getLocation()) {
                    // Every matching location is visited, so the last match wins for both keys; an
                    // attribute that the location lacks is left out.
                    if (locat.getName().equalsIgnoreCase(workArg[2])) {
                        if (locat.getDaemonurl() != null)
                            prop.put("link.Host", locat.getDaemonurl());
                        if (locat.getWorkspace() != null)
                            prop.put("subject.Prefix", locat.getWorkspace());
                    }
                }
            }
        }
        // Reached with nothing found when no environment or location matches, or when every match
        // lacks both attributes.
        if (prop.size() == 0) {
            throw new IllegalArgumentException("illegal argument ENV " + workArg[1] + " and LOCATION " + workArg[2]);
        }
        return prop;
    }

    /**
     * Returns the first case-insensitive match's URL, which may be null if the entry has none.
     */
    public String getGlobalDaemonByEnv(String env) {
        for (ENVComplexType environment : rootType.getEnv()) {
            if (environment.getName().equalsIgnoreCase(env)) {
                return environment.getDaemonurl();
            }
        }
        throw new IllegalArgumentException("illegal argument ENV " + env);
    }

    public String getLocationDaemonByEnvAndLocation(String env, String location) {
        for (ENVComplexType environment : rootType.getEnv()) {
            if (environment.getName().equalsIgnoreCase(env)) {
                for (LocationComplexType locat : environment.getLocation()) {
                    if (locat.getName().equalsIgnoreCase(location)) {
                        return locat.getDaemonurl();
                    }
                }
            }
        }
        throw new IllegalArgumentException("illegal argument ENV " + env + " and Location " + location);
    }

    /**
     * Only null is checked here, so a workspace value must have at least two parts for index 1 to
     * exist.
     */
    public String getGlobalDaemon() {
        if (workArg == null) {
            logger.info("workspace is not found and wordArgs are null and skip it");
            return "";
        }
        for (ENVComplexType environment : rootType.getEnv()) {
            if (environment.getName().equalsIgnoreCase(workArg[1])) {
                return environment.getDaemonurl();
            }
        }
        throw new IllegalArgumentException("illegal argument ENV " + workArg[1]);
    }

    /**
     * Reads index 2 as well, so the workspace value needs three parts; the first matching
     * location's URL is returned.
     */
    public String getLocationDaemon() {
        if (workArg == null) {
            logger.info("workspace is not found and wordArgs are null and skip it");
            return "";
        }
        for (ENVComplexType environment : rootType.getEnv()) {
            if (environment.getName().equalsIgnoreCase(workArg[1])) {
                for (LocationComplexType locat : environment.getLocation()) {
                    if (locat.getName().equalsIgnoreCase(workArg[2])) {
                        return locat.getDaemonurl();
                    }
                }
            }
        }
        throw new IllegalArgumentException("illegal argument ENV " + workArg[1] + " and Location " + workArg[2]);
    }

    public static void main(String... args)
    {
        // Prints the first accessible machine of the first privileged user; an empty list there
        // makes get(0) throw.
        System.out.println(getInstance().rootType.getSecurityConfig().getAuthenticationWhitelist().getPrivilegedUser().get(0).getAccessibleMachine().get(0));
    }
}
