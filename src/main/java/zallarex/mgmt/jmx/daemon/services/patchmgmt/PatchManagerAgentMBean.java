package zallarex.mgmt.jmx.daemon.services.patchmgmt;

import zallarex.mgmt.jmx.annotation.JMXMBean;
import zallarex.mgmt.jmx.annotation.JMXOperation;
import zallarex.mgmt.jmx.annotation.JMXParameter;
import zallarex.mgmt.jmx.annotation.JMXSecurity;

import java.util.List;
import java.util.Map;

/**
 * Roles are listed in one comma-separated string per operation. Paths passed to apply, download,
 * view and remove must resolve below a key of retrieveDirMap. Otherwise, apply and remove return a
 * message and download and view throw. listAllPatches accepts any directory.
 */
@JMXMBean(domain = "ServerManagement", name = "PatchManager", description = "Patch manager")
public interface PatchManagerAgentMBean {
	/**
	 * Retrieve patch folder map list. key is patch dir, value is patch bin dir
	 * 
	 * @return
	 */
	@JMXOperation(description = "retrive patch dir and its recycle bin dir", impact = 0)
	@JMXSecurity(role = "admin, support, operator")
	public Map<String, String> retrieveDirMap();

	/**
	 * Apply new patch into specified folder, return a message describing the
	 * result.
	 */
	@JMXOperation(description = "Apply new patch into machine", impact = 2)
	@JMXSecurity(role = "admin, support")
	public String applyPatch(
			@JMXParameter(alias = "patch Object", description = "patch content") XPatch patch);

	/**
	 * Download patch from target machine folder. return patch object if patch
	 * is exists in one of the patch dirs of the target machine.
	 * 
	 * @param src
	 *            : patch path, it should be full path, prefer to use
	 *            listAllPatches get all patches list, or get full path.
	 * @param dest
	 *            : download location, for jmx client, this parameter has no
	 *            use.
	 * @return
	 * @throws Exception
	 */
	@JMXOperation(description = "Download patch from machine", impact = 0)
	@JMXSecurity(role = "admin, support, operator")
	public XPatch downloadPatch(
			@JMXParameter(alias = "path", defaultValue = "", description = "patch full path") String src,
			@JMXParameter(alias = "dest", defaultValue = "", description = "No use") String dest)
			throws Exception;

	/**
	 * List all patches jar file path from the specified patch dir
	 * 
	 * @param dir
	 *            : patch key defined as dir. All patches located under this
	 *            path.
	 * @return patch list, return empty list if path not exists, get
	 *         NullPointException if dir is null
	 */
	@JMXOperation(description = "List all patches for the specified patch dir", impact = 0)
	@JMXSecurity(role = "admin, support, operator")
	public List<String> listAllPatches(
			@JMXParameter(alias = "dir", defaultValue = "", description = "patch dir") String dir);

	/**
	 * View patch report.
	 * 
	 * @param patch
	 *            : patch path variable, prefer to use full path.
	 * @return
	 * @throws Exception
	 *             : if path is empty, the target file doesn't exists, lies
	 *             outside every patch dir or it is not a Patch jar file.
	 */
	@JMXOperation(description = "View patche report for the specified patch with full path", impact = 0)
	@JMXSecurity(role = "admin, support, operator")
	public XPatchReport viewReport(
			@JMXParameter(alias = "path", defaultValue = "", description = "full patch for the patch") String patch)
			throws Exception;

	/**
	 * Remove the specified patch to the bin Folder of patch folder.
	 * 
	 * @param src
	 *            : patch file path. The bin folder of patch folder is defined
	 *            in patch map.
	 * @return
	 */
	@JMXOperation(description = "Remove the specified patch to the recycle bin with full path", impact = 2)
	@JMXSecurity(role = "admin, support")
	public String removePatch(
			@JMXParameter(alias = "path", defaultValue = "", description = "full patch for the patch") String src);

	/**
	 * Add new patch folder into patch map. Only allowed to be invoked by admin.
	 * If the patch has successfully added, a new patch manager object is
	 * created.
	 * 
	 * @param dir
	 *            : patch dir
	 */
	@JMXOperation(description = "Add new patch dir in machine", impact = 1)
	@JMXSecurity(role = "admin")
	public void addPatchDir(
			@JMXParameter(alias = "dir", defaultValue = "", description = "new patch dir") String dir);
}
