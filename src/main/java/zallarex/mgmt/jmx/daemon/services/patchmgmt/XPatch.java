/*
 * Carries a patch jar as bytes between a JMX client and the daemon, together with its provider,
 * source path, destination path, description and creation time. For an upload, the four-argument
 * constructor is followed by repack, which copies the jar at _src into memory and appends a
 * properties report entry. On the server, applyPatch then writes those bytes to _dest through
 * savePatch. A download uses the two-argument constructor and loadPatch, which reads the file at
 * _src raw. Viewing uses the one-argument constructor and loadReport, which reads the report and
 * entry list back out of the jar at _src.
 */
package zallarex.mgmt.jmx.daemon.services.patchmgmt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

/**
 * @description Patch的 POJO
 */
public class XPatch implements Serializable {
	private static final long serialVersionUID = 8970532718859630903L;

	/** 报表文档的 entry name */
	private static final String REPORT_ENTRY = "META-INF/PATCH_REPORT.PR";

	/** report property keys */
	public static final String PROVIDER = "provider";
	public static final String SRC = "src";
	public static final String DEST = "dest";
	public static final String DESCRIPTION = "description";
	public static final String TIMESTAMP = "timeStamp";

	/** jar包的字节码 */
	private byte[] _payload;
	/** Patch 提供方的信息 */
	private String _provider;
	/** Patch 存放的源地址*/
	private final String _src;
	/** Patch 目标地址 */
	private String _dest;
	/** Patch 介绍 */
	private String _description;
	/** Patch 提供的时间戳 */
	private long _timeStamp;

	/**
	 * 构造函数（仅需要 _src）
	 * 
	 * @param src
	 * @throws Exception
	 */
	public XPatch(String src) throws Exception {
		if (isStringEmpty(src))
			throw new Exception("Empty source path.");

		this._src = src;
	}

	/**
	 * 构造函数（需要写入 _src和_dest）
	 * 
	 * @param src
	 * @param dest
	 */
	public XPatch(String src, String dest) throws Exception {
		if (isStringEmpty(src))
			throw new Exception("Empty source path.");

		if (isStringEmpty(dest))
			throw new Exception("Empty destination path.");

		this._src = src;
		this._dest = dest;
	}

	/**
	 * 构造函数（写入全部信息，时间戳取当前时间）
	 * 
	 * @param provider
	 * @param src
	 * @param dest
	 * @param description
	 * @throws Exception
	 */
	public XPatch(String provider, String src, String dest, String description)
			throws Exception {
		// All four values are required because getReportEntry puts each one into Properties, which
		// rejects nulls. The shorter constructors leave provider, description and timestamp unset,
		// so repack needs this constructor.
		if (isStringEmpty(provider))
			throw new Exception("Empty patch provider.");

		if (isStringEmpty(src))
			throw new Exception("Empty source path.");

		if (isStringEmpty(dest))
			throw new Exception("Empty destination path.");

		if (isStringEmpty(description))
			throw new Exception("Empty patch description.");

		this._provider = provider;
		this._src = src;
		this._dest = dest;
		this._description = description;
		this._timeStamp = System.currentTimeMillis();
	}

	/**
	 * 以String的方式返回该对象的基本属性。
	 * 
	 * @return
	 */
	public String toString() {
		StringBuilder info = new StringBuilder();
		info.append("\nXPatch Info: ");
		// Objects from the shorter constructors keep _timeStamp at 0, so they print the epoch
		// start here.
		info.append("\nDate: " + new Date(this._timeStamp));
		info.append("\nProvider: " + this._provider);
		info.append("\nFrom: " + this._src);
		info.append("\nTo: " + this._dest);
		info.append("\nDescription: " + this._description);
		return info.toString();
	}

	/**
	 * 加载某新的Patch的包的XPatchReport
	 * 
	 * @return
	 * @throws Exception
	 */
	public XPatchReport loadReport() throws Exception {
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(_src);

			Properties p = new Properties();

			// A jar without the report entry still yields a report: its string fields stay null
			// and timeStamp stays -1. A non-numeric timeStamp value throws NumberFormatException.
			JarEntry reportEntry = jarFile.getJarEntry(REPORT_ENTRY);
			if (reportEntry != null)
				p.load(jarFile.getInputStream(reportEntry));

			String provider = p.getProperty(PROVIDER);
			String temp = p.getProperty(TIMESTAMP);
			long timeStamp = -1;
			if (temp != null)
				timeStamp = Long.parseLong(temp);

			String src = p.getProperty(SRC);
			String dest = p.getProperty(DEST);
			String description = p.getProperty(DESCRIPTION);
			// This is the length of the jar file on disk, separate from the per-entry compressed
			// sizes collected below.
			long fileLen = new File(this._src).length();

			XPatchReport xR = new XPatchReport(provider, src, dest,
					description, timeStamp, fileLen);

			Enumeration<JarEntry> enumx = jarFile.entries();
			while (enumx.hasMoreElements()) {
				JarEntry e = enumx.nextElement();
				String name = e.getName();
				long len = e.getCompressedSize();
				long lastModified = e.getTime();

				// XFile is an inner class, so each instance is created through the report that
				// will hold it.
				XPatchReport.XFile x = xR.new XFile(name, len, lastModified);
				xR.addXFile(x);
			}

			return xR;
		} finally {
			if (jarFile != null)
				jarFile.close();
		}
	}

	/**
	 * 重新打Patch包
	 * 
	 * @throws Exception
	 */
	public void repack() throws Exception {
		JarInputStream jarIn = null;
		JarOutputStream jarOut = null;
		ByteArrayOutputStream bsOutput = new ByteArrayOutputStream();

		try {

			jarIn = new JarInputStream(new FileInputStream(this._src));
			// JarInputStream reads the manifest itself, so it is handed on here.
			jarOut = jarIn.getManifest() == null ? new JarOutputStream(bsOutput)
					: new JarOutputStream(bsOutput, jarIn.getManifest());

			JarEntry jarEntry = null;
			boolean containsSrc = false;
			while ((jarEntry = jarIn.getNextJarEntry()) != null) {

				// The earlier report is dropped because a second entry with the same name would
				// make JarOutputStream throw a duplicate-entry ZipException.
				String file = jarEntry.getName();
				// the report of an earlier repack is replaced by the new one
				if (REPORT_ENTRY.equals(file))
					continue;
				// At least one .java entry is required. The check runs after every entry is
				// copied, and failing it leaves _payload untouched.
				if (file.endsWith(".java")) {
					containsSrc = true;
				}

				// Reusing the input entry carries its name, time and other header fields over to
				// the copy.
				jarOut.putNextEntry(jarEntry);

				byte[] buff = new byte[4096];
				int len = -1;
				while ((len = jarIn.read(buff)) != -1) {
					jarOut.write(buff, 0, len);
				}

				jarOut.closeEntry();
			}

			jarOut.flush();

			if (!containsSrc)
				throw new Exception("Invalid jar file: no source code found.");

			// The fresh report goes in last, only after the source check has passed.
			jarOut.putNextEntry(new JarEntry(REPORT_ENTRY));
			byte[] bs = getReportEntry();
			jarOut.write(bs);
			jarOut.closeEntry();
		} finally {

			if (jarIn != null) {
				jarIn.close();
			}

			if (jarOut != null) {
				jarOut.close();
			}
		}

		// The bytes are taken only after jarOut.close, which writes the jar's central directory;
		// taken earlier, they would form an incomplete archive.
		_payload = bsOutput.toByteArray();
	}

	/**
	 * 获取报表
	 * 
	 * @return
	 * @throws IOException
	 */
	private byte[] getReportEntry() throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		Properties p = new Properties();
		p.setProperty(XPatch.SRC, this._src);
		p.setProperty(XPatch.DEST, this._dest);
		p.setProperty(XPatch.PROVIDER, this._provider);
		p.setProperty(XPatch.TIMESTAMP, String.valueOf(this._timeStamp));
		p.setProperty(XPatch.DESCRIPTION, this._description);

		try {
			// The output is Properties text with a comment header, which loadReport reads back
			// with Properties.load.
			p.store(output, "PATCH REPORT");
		} finally {
			if (output != null) {
				output.close();
			}
		}
		return output.toByteArray();
	}

	/**
	 * 加载Patch包
	 * 
	 * @throws Exception
	 */
	public void loadPatch() throws Exception {
		File file = new File(this._src);

		FileInputStream stream = null;
		// Files too long for a single byte array are rejected before the buffer that receives the
		// whole file is allocated.
		if (file.length() > Integer.MAX_VALUE) {
			throw new Exception("Patch more than 4GB is not supported.");
		}
		this._payload = new byte[(int) file.length()];

		try {
			stream = new FileInputStream(file);
			int start = 0;
			int len = 0;

			// The loop is needed because one read may fill only part of the buffer; start counts
			// the bytes received so far.
			do {
				len = stream.read(_payload, start, _payload.length - start);
				start += len;
			} while (len != -1 && start < _payload.length);

		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}

	/**
	 * 保存Patch包
	 * 
	 * @throws Exception
	 */
	public void savePatch() throws Exception {
		if (this._payload == null)
			throw new NullPointerException();

		// Creates or truncates the file at _dest. Its parent directory must already exist, or
		// FileOutputStream throws.
		File file = new File(this._dest);

		FileOutputStream stream = null;

		try {
			stream = new FileOutputStream(file);
			stream.write(_payload);
			stream.flush();

		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}

	/**
	 * 判断一个字符串是否为空
	 * 
	 * @param str
	 * @return
	 */
	private boolean isStringEmpty(String str) {
		return (str == null || str.length() == 0);
	}

	/**
	 * 获取Patch的保存地址
	 * 
	 * @return
	 */
	public String getSavePath() {
		return this._dest;
	}

}
