/*
 * Exposes PatchManager as a JMX MBean in which every operation forwards to the current manager.
 * The agent owns the directory map, seeded from the keys of the "patchManager" config group and
 * extended by addPatchDir. Each patch dir gets "<dir>/RecycleBin" as its recycle bin, and the
 * map's insertion order decides matching precedence in PatchManager.
 */
package zallarex.mgmt.jmx.daemon.services.patchmgmt;

import zallarex.gemfire.config.misc.MisConfigUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * @description the PatchManagerAgent wrap the PatchManager
 * 
 */
public class PatchManagerAgent implements PatchManagerAgentMBean,
		MBeanRegistration {
	private PatchManager manager = null;
	private MisConfigUtil misConfig = MisConfigUtil.getInstance();
	private final Map<String, String> map = new LinkedHashMap<String, String>();

	public PatchManagerAgent() {
		manager = new PatchManager(map);
		// read patch dirs from the "patchManager" config group.
		Properties prop = misConfig.getparamsByGroupName("patchManager", false);
		for (Map.Entry<Object, Object> entry : prop.entrySet()) {
			// Only the property keys are used as patch dirs; their values are ignored.
			addPatchDir((String) entry.getKey());
		}
	}

	@Override
	public void addPatchDir(String dir) {
		// A duplicate dir rewrites the same bin path and keeps its original position in the
		// LinkedHashMap.
		map.put(dir, dir + "/RecycleBin");
		// init the PatchManager
		manager = new PatchManager(map);
	}

	@Override
	public String applyPatch(XPatch x) {
		return manager.applyPatch(x);
	}

	@Override
	public XPatch downloadPatch(String src, String dest) throws Exception {
		return manager.downloadPatch(src, dest);
	}

	@Override
	public Map<String, String> retrieveDirMap() {
		return manager.retrieveDirMap();
	}

	@Override
	public List<String> listAllPatches(String dir) {
		return manager.listAllPatches(dir);
	}

	@Override
	public XPatchReport viewReport(String patch) throws Exception {
		return manager.viewReport(patch);
	}

	@Override
	public void postDeregister() {
	}

	@Override
	public void postRegister(Boolean registrationDone) {
	}

	@Override
	public void preDeregister() throws Exception {
	}

	/**
	 * Returning the given name unchanged registers the bean under the caller's ObjectName; the
	 * other lifecycle hooks do nothing.
	 */
	@Override
	public ObjectName preRegister(MBeanServer server, ObjectName name)
			throws Exception {
		return name;
	}

	@Override
	public String removePatch(String src) {
		return manager.removePatch(src);
	}
}
