package com.melrelix.comm.nio;

import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Vector;

/**
 * Blocks of BLOCK_SIZE bytes that the workers read the socket through: up to memBytes of them in
 * memory, then up to fileBytes of them mapped from the temp file. Blocks are made when first
 * needed; a worker waits while every block is lent out.
 */
public class asysByteBufferPool {
	public static final int BLOCK_SIZE = 64 * 1024;
	private int m_memBlocks;
	private int m_fileBlocks;
	private File m_tempFile;
	private RandomAccessFile m_file = null;
	private Vector<ByteBuffer> m_freeMem = new Vector<ByteBuffer>();	// heap blocks
	private Vector<ByteBuffer> m_freeFile = new Vector<ByteBuffer>();	// mapped (direct) blocks
	private int m_memMade = 0;
	private int m_fileMade = 0;
	private int m_memUsed = 0;
	private int m_fileUsed = 0;
	private boolean m_terminated = false;

	public asysByteBufferPool(int memBytes, int fileBytes, File tempFile) {
		// Integer division drops any part of a block, so 200000 bytes gives 3 blocks.
		m_memBlocks = memBytes / BLOCK_SIZE;
		m_fileBlocks = fileBytes / BLOCK_SIZE;
		m_tempFile = tempFile;
	}

	synchronized ByteBuffer allocate() throws IOException {
		while (true) {
			if (m_terminated) throw new IOException("Byte buffer pool terminated");
			ByteBuffer b = null;
			// The order is: a free heap block, then a new heap block, then a free mapped block,
			// then a new mapped block. The file is used only once heap blocks are all made and
			// lent out.
			if (m_freeMem.size() > 0) {
				b = m_freeMem.remove(m_freeMem.size() - 1);
			} else if (m_memMade < m_memBlocks) {
				b = ByteBuffer.allocate(BLOCK_SIZE);
				m_memMade++;
			} else if (m_freeFile.size() > 0) {
				b = m_freeFile.remove(m_freeFile.size() - 1);
			} else if (m_fileMade < m_fileBlocks) {
				// The temp file is opened for the first mapped block. Block k maps the bytes from
				// k*BLOCK_SIZE, so block 2 starts at offset 131072.
				if (m_file == null) m_file = new RandomAccessFile(m_tempFile, "rw");
				b = m_file.getChannel().map(FileChannel.MapMode.READ_WRITE, (long) m_fileMade * BLOCK_SIZE, BLOCK_SIZE);
				m_fileMade++;
			}
			if (b != null) {
				// isDirect tells the two kinds apart, because here only mapped blocks are direct.
				if (b.isDirect()) m_fileUsed++; else m_memUsed++;
				// Clearing gives a reused block position 0 and its full capacity.
				b.clear();
				return b;
			}
			try {
				// Woken by release or terminate; the loop then checks termination and the free
				// lists again.
				wait();
			} catch (InterruptedException e) {
				throw new InterruptedIOException("Waiting for a byte buffer");
			}
		}
	}

	/**
	 * The block must come from this pool, because isDirect decides which count goes down.
	 */
	synchronized void release(ByteBuffer b) {
		if (b.isDirect()) {
			m_fileUsed--;
			m_freeFile.add(b);
		} else {
			m_memUsed--;
			m_freeMem.add(b);
		}
		notifyAll();
	}

	public synchronized void terminate() {
		m_terminated = true;
		m_freeMem.clear();
		m_freeFile.clear();
		if (m_file != null) {
			try {
				m_file.close();
			} catch (IOException e) {
			}
			m_file = null;
			// The temp file is deleted only if it was ever opened.
			m_tempFile.delete();
		}
		notifyAll();
	}

	// One row for memory and one for the temp file: kind, capacity, bytes made, bytes lent out, file
	public synchronized void getDetails(asysParmList details) {
		asysParmVector mem = new asysParmVector();
		mem.setValues("memory", Long.toString((long) m_memBlocks * BLOCK_SIZE),
				Long.toString((long) m_memMade * BLOCK_SIZE), Long.toString((long) m_memUsed * BLOCK_SIZE), "");
		details.add(mem);
		asysParmVector file = new asysParmVector();
		file.setValues("file", Long.toString((long) m_fileBlocks * BLOCK_SIZE),
				Long.toString((long) m_fileMade * BLOCK_SIZE), Long.toString((long) m_fileUsed * BLOCK_SIZE), m_tempFile.getPath());
		details.add(file);
	}
}
