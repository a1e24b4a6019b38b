/*
 * Guards patch files on disk using a map from patch directory to recycle-bin directory. Every
 * path-based operation first resolves the path through getPatchEntry, which canonicalises it and
 * picks the first map key whose canonical directory strictly contains it. applyPatch and
 * removePatch move any existing file into the matched entry's bin, renamed with a millisecond
 * suffix, before writing the new file or instead of deleting the old one. downloadPatch and
 * viewReport only check for a match and then hand the path to XPatch.
 */
package zallarex.mgmt.jmx.daemon.services.patchmgmt;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class PatchManager {

	private Map<String, String> xMap = new HashMap<String, String>();

	/**
	 * Keeps the caller's map itself, not a copy, so later puts into it change which paths this
	 * instance accepts and what retrieveDirMap returns.
	 */
	public PatchManager(Map<String, String> xMap) {
		this.xMap = xMap;
	}

	/**
	 * retrieve dir map
	 * 
	 * @return
	 */
	public Map<String, String> retrieveDirMap() {
		return xMap;
	}

	public String applyPatch(XPatch x) {
		if (x == null)
			throw new NullPointerException();

		// 获取x的保存路径
		String dest = x.getSavePath();

		// 获取patch entry
		Entry<String, String> pEntry = getPatchEntry(dest);

		// 如果 pEntry 为空，即没找到对应的 patch entry
		if (pEntry == null) {
			StringBuilder info = new StringBuilder();

			info.append("Invalid patch directory: " + dest);
			info.append("\nAvaliable directories: ");
			for (String dir : xMap.keySet()) {
				info.append("\n\t" + dir);
			}
			return info.toString();
		}

		// 如果旧patch文件存在，则先 move 该旧patch
		File oldFile = new File(dest);
		// An existing file is moved aside rather than overwritten: with currentTimeMillis 1234,
		// fix.jar becomes <bin>/fix.jar.1234. If the rename fails, the new payload is never
		// written.
		if (oldFile.exists()) {
			String gcDir = pEntry.getValue();
			// mkdir creates only the last path element and its result is ignored; if the bin still
			// doesn't exist, the rename below fails and that failure is reported.
			File gcFolder = new File(gcDir);
			// 如果回收站目录不存在，则新建
			if (!gcFolder.exists())
				gcFolder.mkdir();

			File newFile = new File(gcDir + "/" + oldFile.getName() + "."
					+ System.currentTimeMillis());
			if (!oldFile.renameTo(newFile))
				return "Apply patch failed: cannot move the old patch to " + gcDir;
		}

		try {
			// savePatch needs a payload filled by loadPatch or repack. Without one, its
			// NullPointerException is caught below and returned as a failure message.
			x.savePatch();
			return "Apply patch successfully: " + x;
		} catch (Exception e) {
			return "Apply patch failed: " + e.getMessage();
		}
	}

	/**
	 * 获取patch entry
	 * 
	 * @param file
	 * @return
	 */
	private Entry<String, String> getPatchEntry(String file) {
		if (file == null)
			return null;

		String path;
		try {
			path = new File(file).getCanonicalPath();
		} catch (IOException ex) {
			return null;
		}

		// Iteration order settles nested patch dirs: with the agent's LinkedHashMap, the
		// first-added directory that contains the path wins.
		for (Entry<String, String> e : xMap.entrySet()) {
			if (isUnderDir(path, e.getKey()))
				return e;
		}

		return null;
	}

	/**
	 * Both sides are canonical and the base gets a trailing separator. For dir /opt/p,
	 * /opt/p/a.jar matches, while /opt/px/a.jar and /opt/p itself do not.
	 */
	private static boolean isUnderDir(String canonicalPath, String dir) {
		if (dir == null)
			return false;
		try {
			String base = new File(dir).getCanonicalPath();
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			return canonicalPath.startsWith(base);
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * 移动patch到回收站
	 * 
	 * @param src
	 * @return
	 */
	public String removePatch(String src) {
		File oldFile = new File(src);
		// 检查当patch文件是否存在
		if (oldFile.exists()) {

			Entry<String, String> pEntry = getPatchEntry(src);

			if (pEntry == null)
				return "Access denied, this patch cannot be removed.";

			String gcDir = pEntry.getValue();
			File gcFolder = new File(gcDir);

			// 如果回收站目录不存在，则新建
			if (!gcFolder.exists())
				gcFolder.mkdir();

			File newFile = new File(gcDir + "/" + oldFile.getName() + "."
					+ System.currentTimeMillis());

			if (!oldFile.renameTo(newFile))
				return "Patch delete failed: cannot move the patch to " + gcDir;

			return "Patch delete successfully.";
		} else {
			return "File not exists: " + src;
		}
	}

	public XPatch downloadPatch(String src, String dest) throws Exception {
		if (getPatchEntry(src) == null)
			throw new Exception("Access denied, this patch cannot be downloaded.");
		XPatch x = new XPatch(src, dest);
		x.loadPatch();
		return x;
	}

	public List<String> listAllPatches(String dir) {
		// Lists only direct children whose names end in .jar or .zip in any letter case;
		// subdirectories are not searched.
		File[] files = new File(dir).listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				String temp = name.toLowerCase();
				return (temp.endsWith(".jar") || temp.endsWith(".zip"));
			}
		});

		List<String> list = new ArrayList<String>();
		// listFiles returns null when the dir does not exist
		if (files != null) {
			for (File file : files)
				list.add(file.getPath());
		}

		return list;
	}

	public XPatchReport viewReport(String patch) throws Exception {
		if (getPatchEntry(patch) == null)
			throw new Exception("Access denied, this patch cannot be viewed.");
		XPatch x = new XPatch(patch);
		return x.loadReport();
	}
}
