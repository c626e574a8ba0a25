/*
 * Builds a zip archive in memory and returns its bytes. The first add call lazily creates the
 * shared buffer and zip stream. Close finishes the archive, returns its bytes and resets both
 * fields, so a later add starts a new, empty archive. Entries come from a stream, from a file, or
 * from direct writes to the stream that newEntry returns.
 */
package com.fennerix.customer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class InMemoryCompressor
{
	ByteArrayOutputStream baos = null;
	ZipOutputStream zos = null;

	public void addData(String archiveRelativePath, InputStream is, Long size) throws IOException
	{
		initOutput();
		ZipEntry ze = new ZipEntry(archiveRelativePath);
		zos.putNextEntry(ze);
		if (size != null)
		{
			ze.setSize(size);
		}
		readWrite(is, zos);
		zos.flush();
	}

	/**
	 * The archive stream itself is returned, so callers must not close it; the next add or close
	 * ends this entry.
	 */
	public OutputStream newEntry(String archiveRelativePath) throws IOException
	{
		initOutput();
		ZipEntry ze = new ZipEntry(archiveRelativePath);
		zos.putNextEntry(ze);
		return zos;
	}

	public void addFile(File file) throws IOException
	{
		initOutput();
		FileInputStream fis = new FileInputStream(file);
		try
		{
			ZipEntry ze = new ZipEntry(file.getName());
			ze.setSize(file.length());
			ze.setTime(file.lastModified());
			zos.putNextEntry(ze);
			readWrite(fis, zos);
			zos.flush();
		}
		finally
		{
			fis.close();
		}
	}

	public boolean hasData()
	{
		if (baos != null)
		{
			return true;
		}
		return false;
	}

	public byte[] close()
	{
		if (baos == null)
		{
			return null;
		}
		try
		{
			zos.close();
		}
		catch (IOException e)
		{
			// If finishing the archive fails, the result is null and both fields stay set.
			return null;
		}
		zos = null;
		byte[] b = baos.toByteArray();
		baos = null;
		return b;
	}

	private long readWrite(InputStream ins, OutputStream outs) throws IOException
	{
		byte[] buf = new byte[16 * 1024];
		long count = 0;
		int rd = 0;
		while ((rd = ins.read(buf)) >= 0)
		{
			outs.write(buf, 0, rd);
			count += rd;
		}
		return count;
	}

	private void initOutput()
	{
		if (baos == null)
		{
			baos = new ByteArrayOutputStream();
			zos = new ZipOutputStream(baos);
		}
	}
}
