/*
 * Holds a read-only summary of a patch jar, built by XPatch.loadReport. It records the provider,
 * paths, description and timestamp from the jar's report entry, plus the jar's length on disk. It
 * also keeps one XFile per jar entry with that entry's name, compressed size and modification
 * time. The class is Serializable so it can be returned to JMX clients, and toString renders the
 * whole report, entry list included.
 */
package zallarex.mgmt.jmx.daemon.services.patchmgmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * @description Patch报表
 */
public class XPatchReport implements Serializable {
	private static final long serialVersionUID = 3293689337682591075L;

	private final String provider;
	private final String src;
	/**
	 * jarName is the only mutable field; no constructor sets it and toString leaves it out.
	 */
	private String jarName;
	private final String dest;
	private final String description;
	private final long timeStamp;
	private final long fileLength;

	private final List<XFile> fileList;

	/**
	 * 构造函数中没有定义 fileList成员
	 * 
	 * @param provider
	 * @param src
	 * @param dest
	 * @param description
	 * @param timeStamp
	 * @param fileLength
	 */
	public XPatchReport(String provider, String src, String dest,
			String description, long timeStamp, long fileLength) {
		// The list starts empty and is filled one entry at a time through addXFile.
		this.fileList = new ArrayList<XFile>();

		this.provider = provider;
		this.src = src;
		this.dest = dest;
		this.description = description;
		this.timeStamp = timeStamp;
		this.fileLength = fileLength;
	}

	public void addXFile(XFile x) {
		fileList.add(x);
	}

	public String getProvider() {
		return provider;
	}

	public String getSrc() {
		return src;
	}

	public String getDest() {
		return dest;
	}

	public String getDescription() {
		return description;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public long getFileLength() {
		return fileLength;
	}

	/**
	 * Returns the live list, so changes made by a caller alter this report.
	 */
	public List<XFile> getFileList() {
		return fileList;
	}

	public String getJarName() {
		return jarName;
	}

	public void setJarName(String jarName) {
		this.jarName = jarName;
	}

	@Override
	public String toString() {
		StringBuilder info = new StringBuilder();
		info.append("\n-------- Patch Report --------");
		info.append("\nProvider: " + provider);
		info.append("\nFrom: " + src);
		info.append("\nTo: " + dest);
		info.append("\nDescription: " + description);
		// A missing timestamp, stored as -1 by loadReport, is still formatted as a Date here.
		info.append("\nTimeStamp: " + new Date(timeStamp));
		info.append("\nFileLength: " + fileLength);
		info.append("\nFileList:");
		for (XFile x : this.fileList) {
			info.append("\n\t- File: " + x.getName());
			info.append("\n\t  Length: " + x.getLength());
			info.append("\n\t  LastModified: " + new Date(x.getLastModified()));
		}
		return info.toString();
	}

	/**
	 * As a non-static inner class, each XFile keeps a reference to its enclosing report. It is
	 * therefore built with report.new XFile and serialized together with that report.
	 */
	public class XFile implements Serializable {
		private static final long serialVersionUID = 2914522640917623442L;
		private final String name;
		private final long length;
		private final long lastModified;

		public XFile(String name, long len, long lastModified) {
			this.name = name;
			this.length = len;
			this.lastModified = lastModified;
		}

		public String getName() {
			return name;
		}

		public long getLength() {
			return length;
		}

		public long getLastModified() {
			return lastModified;
		}
	}
}
