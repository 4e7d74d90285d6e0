/*
 * Moves files over a socket byte stream in both directions, framing each file as exactly m_size
 * raw bytes and closing each transfer with one ack byte: 0 for success, 1 for failure. The
 * sendFile and sendFiles methods read each asysParmFile's stream and pad with zero bytes after a
 * failure, so the byte count that readFile and readFiles consume still lines up. The receiving
 * side writes those bytes to disk and then reads the ack. A source path containing DIRECT: makes
 * both sides skip the wire and copy the file locally. Errors are appended to StringBuffers the
 * caller supplies, pooled buffers are handed back to asysBytePooler, and an optional
 * asysTransmitSnooper receives progress events.
 */
package com.melrelix.comm;

import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmList;
import com.melrelix.util.asysBytePooler;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;

/**
 * Only static helpers with no fields, so each call works through its parameters and nothing is
 * kept between calls.
 */
public class asysSockBaseFiles {
    /**
     * Does nothing for null; a close failure is printed and otherwise ignored, so the later closes
     * in a finally block still run.
     */
    private static void close(Closeable closable) {
        if (closable != null) {
            try {
                closable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies source to target through file channels and reports the outcome as a string: null on
     * success, otherwise the IOException message, which readFile reports as a DIRECT copy failure.
     */
    private static String nioBufferCopy(File source, File target) {
        FileChannel in = null;
        FileChannel out = null;
        FileInputStream inStream = null;
        FileOutputStream outStream = null;

        try {
            inStream = new FileInputStream(source);
            outStream = new FileOutputStream(target);
            in = inStream.getChannel();
            out = outStream.getChannel();
            ByteBuffer buffer = ByteBuffer.allocate(4096);
            // flip exposes the bytes just read for writing, and clear resets the 4096-byte buffer
            // for the next read; the loop ends when read returns -1 at the end of the source.
            while (in.read(buffer) != -1) {
                buffer.flip();
                out.write(buffer);
                buffer.clear();
            }
            return null;
        } catch (IOException e) {
            return e.getMessage();
        } finally {
            close(inStream);
            close(in);
            close(outStream);
            close(out);
        }
    }

    /**
     * Receives one file of exactly f.m_size bytes from the socket into f.m_localFile and stops at
     * that count, because the next file or the ack byte follows directly. Returns false on any
     * error and appends the reason to err. After a disk error it keeps reading the file's bytes,
     * so the stream stays usable for whatever comes next.
     */
    public static boolean readFile(InputStream in, asysParmFile f, boolean readAck, StringBuffer err, asysTransmitSnooper snooper, boolean bCheckFileSize) {
        FileOutputStream out = null;
        boolean readOk = true;
        f.setStream(null);
        int nBufferSize = 512000;
        boolean done = false;
        byte[] buf = null;
        if (snooper != null) {
            snooper.setTotalFiles(1);
            snooper.setFileCount(1);
            snooper.setSize(f.m_size);
            snooper.setByteCount(0);
            snooper.setLastError(err.toString());
            snooper.sendEvent();
        }

        boolean bDirect = false;
        String DIRECT = "DIRECT:";
        // With a DIRECT: marker the file is copied from local disk instead of read from the
        // socket; the sending side writes no data bytes for such a file.
        if (f.m_srcFile.indexOf(DIRECT) >= 0) {
            bDirect = true;
        }

        if (!bDirect) {
            try {
                // A create failure marks the read as failed but leaves out null; the loop below
                // still consumes the file's bytes from the socket.
                out = new FileOutputStream(f.m_localFile);
            } catch (Exception e) {
                err.append("Error creating local file in file transfer :: " + e.getMessage() + " -> " + f.m_uniqueId);
                readOk = false;
            }

            try {
                // The buffer holds min(m_size, 512000) bytes, so a 1,200,000-byte file is read in
                // steps of 512000, 512000 and 176000.
                if (f.m_size > nBufferSize) {
                    buf = asysBytePooler.getPool().allocateBuffer(nBufferSize);
                } else {
                    buf = asysBytePooler.getPool().allocateBuffer((int) f.m_size);
                }
            } catch (OutOfMemoryError oome) {
                err.append("[Out of memory]");
                readOk = false;
                cleanReadError(in, f.m_size, out, f.m_localFile);
                out = null;
                done = true;
            }

            long totalRead = 0;
            while (!done) {
                try {
                    long toRead;
                    // The request never exceeds what remains, so no read runs into the next file
                    // or the ack. A zero-byte file asks for 0, read returns 0, and totalRead 0 >=
                    // 0 ends the loop at once.
                    if (f.m_size - totalRead > nBufferSize) {
                        toRead = nBufferSize;
                    } else {
                        toRead = f.m_size - totalRead;
                    }
                    long actualRead = in.read(buf, 0, (int) toRead);
                    // -1 means the peer closed the stream before m_size bytes arrived.
                    if (actualRead > -1) {
                        totalRead += actualRead;
                        if (snooper != null) {
                            snooper.setByteCount(totalRead);
                            snooper.setLastError(err.toString());
                            snooper.sendEvent();
                        }
                        if ((out != null) && (actualRead > 0)) {
                            try {
                                out.write(buf, 0, (int) actualRead);
                            } catch (Exception fe) {
                                readOk = false;
                                err.append("Error writing file during file transfer :: " + fe.getMessage() + " -> " + f.m_uniqueId);
                                try {
                                    out.close();
                                    File f2 = new File(f.m_localFile);
                                    f2.delete();
                                } catch (Exception e2) {
                                }
                                out = null;
                            }
                        }
                        if (totalRead >= f.m_size) {
                            done = true;
                        }
                    } else {
                        done = true;
                        readOk = false;
                        err.append("Unexpected end of socket input when reading file. -> " + f.m_uniqueId);
                    }
                } catch (Exception e) {
                    done = true;
                    readOk = false;
                    err.append("Sockets error reading file :: " + e.getMessage() + " -> " + f.m_uniqueId);
                }
            }
        } else {
            // The path used is the text after the seven characters of DIRECT:.
            String realFile = f.m_srcFile.substring(DIRECT.length());
            String retStr = nioBufferCopy(new File(realFile), new File(f.m_localFile));
            if (retStr != null) {
                done = true;
                readOk = false;
                err.append("DIRECT copy failure -> " + realFile + "(" + retStr + ")");
            }
        }

        // buf[0] is preset to 1 so that an end of stream counts as a negative ack, because read
        // returns -1 and leaves buf untouched; reads of 0 bytes are retried.
        if (readAck) {
            try {
                long actualRead = 0;
                if (buf == null) {
                    buf = asysBytePooler.getPool().allocateBuffer(1);
                }
                buf[0] = 1;

                while (actualRead == 0) {
                    actualRead = in.read(buf, 0, 1);
                }
                if (buf[0] == 1) {
                    readOk = false;
                    err.append("Unknown file transfer error - negative ack received from partner. -> " + f.m_uniqueId);
                }
            } catch (Exception e) {
                readOk = false;
                err.append("Sockets error reading ack for file :: " + e.getMessage() + " -> " + f.m_uniqueId);
            }
        }

        // The pooled buffer goes back to the pool on every path that allocated one, including the
        // one-byte ack buffer.
        if (buf != null) {
            asysBytePooler.getPool().releaseBuffer(buf);
        }

        // The stream is closed before bCheckFileSize measures the file, so every written byte is
        // counted.
        if (out != null) {
            try {
                out.close();
                out = null;
            } catch (Exception e) {
                readOk = false;
                err.append("Error close file during file transfer :: " + e.getMessage() + " -> " + f.m_uniqueId);
            }
        }
        if (bCheckFileSize) {
            // The length on disk must equal m_size. If the file was already deleted after a write
            // error, length reports 0, which also mismatches and is reported.
            long actualSize = (new File(f.m_localFile)).length();
            if (f.m_size != actualSize) {
                readOk = false;
                err.append("File is corrupted (actual size is " + actualSize + ". -> " + f.m_uniqueId);
                File f2 = new File(f.m_localFile);
                f2.delete();
            }
        }

        // A final event carries the accumulated error text only when the read failed.
        if ((snooper != null) && (!readOk)) {
            snooper.setLastError(err.toString());
            snooper.sendEvent();
        }

        return readOk;
    }

    /**
     * Uses the same socket protocol as the other readFile, but appends into a FileOutputStream
     * owned by the caller; readFiles uses this to merge several files into one. Nothing here
     * closes out on success and no size check is done, because the caller measures the merged
     * result.
     */
    public static boolean readFile(InputStream in, FileOutputStream out, asysParmFile f, boolean readAck, StringBuffer err, asysTransmitSnooper snooper) {
        boolean readOk = true;
        f.setStream(null);
        int nBufferSize = 512000;
        boolean done = false;
        byte[] buf = null;
        if (snooper != null) {
            snooper.setTotalFiles(1);
            snooper.setFileCount(1);
            snooper.setSize(f.m_size);
            snooper.setByteCount(0);
            snooper.setLastError(err.toString());
            snooper.sendEvent();
        }

        FileChannel fch_in = null;
        FileChannel fch_out = null;

        boolean bDirect = false;
        String DIRECT = "DIRECT:";
        if (f.m_srcFile.indexOf(DIRECT) >= 0) {
            bDirect = true;
        }

        if (!bDirect) {
            try {
                // The buffer is sized as in the other readFile: at most 512000 bytes, or the whole
                // file when it is smaller.
                if (f.m_size > nBufferSize) {
                    buf = asysBytePooler.getPool().allocateBuffer(nBufferSize);
                } else {
                    buf = asysBytePooler.getPool().allocateBuffer((int) f.m_size);
                }
            } catch (OutOfMemoryError oome) {
                err.append("[Out of memory]");
                readOk = false;
                // This only clears the local reference; the caller still holds its own reference
                // to the stream.
                cleanReadError(in, f.m_size, out, f.m_localFile);
                out = null;
                done = true;
            }

            long totalRead = 0;
            // The read loop consumes exactly m_size bytes, like the other readFile, so the
            // sender's padding and the ack stay aligned.
            while (!done) {
                try {
                    long toRead;
                    if (f.m_size - totalRead > nBufferSize) {
                        toRead = nBufferSize;
                    } else {
                        toRead = f.m_size - totalRead;
                    }
                    long actualRead = in.read(buf, 0, (int) toRead);
                    if (actualRead > -1) {
                        totalRead += actualRead;
                        if (snooper != null) {
                            snooper.setByteCount(totalRead);
                            snooper.setLastError(err.toString());
                            snooper.sendEvent();
                        }
                        if ((out != null) && (actualRead > 0)) {
                            try {
                                out.write(buf, 0, (int) actualRead);
                            } catch (Exception fe) {
                                readOk = false;
                                err.append("Error writing file during file transfer :: " + fe.getMessage() + " -> " + f.m_uniqueId);
                                try {
                                    out.close();
                                    File f2 = new File(f.m_localFile);
                                    f2.delete();
                                } catch (Exception e2) {
                                }
                                out = null;
                            }
                        }
                        if (totalRead >= f.m_size) {
                            done = true;
                        }
                    } else {
                        done = true;
                        readOk = false;
                        err.append("Unexpected end of socket input when reading file. -> " + f.m_uniqueId);
                    }
                } catch (Exception e) {
                    done = true;
                    readOk = false;
                    err.append("Sockets error reading file :: " + e.getMessage() + " -> " + f.m_uniqueId);
                }
            }
        } else {
            // transferTo may move fewer bytes than asked, so the copy loops. For a 10-byte file,
            // transfers of 6 and then 4 end with copied at 10. If the source is shorter than
            // m_size, n reaches 0 and the shortfall is thrown as an IOException.
            String realFile = f.m_srcFile.substring(DIRECT.length());
            try {
                fch_in = new FileInputStream(realFile).getChannel();
                // fch_out belongs to the caller's stream, so finally closes only fch_in; closing
                // this channel would also close out.
                fch_out = out.getChannel();
                // n starts at 1 so the first pass runs; a later transfer of 0 stops the loop.
                long copied = 0, n = 1;
                while (copied < f.m_size && n > 0) copied += (n = fch_in.transferTo(copied, f.m_size - copied, fch_out));
                if (copied < f.m_size) throw new IOException("copied " + copied + " of " + f.m_size + " bytes");
                done = true;
            } catch (Exception e) {
                done = true;
                readOk = false;
                err.append("DIRECT copy failure -> " + realFile + "(" + e.getMessage() + ")");
            } finally {
                try {
                    if (fch_in != null) {
                        fch_in.close();
                    }
                } catch (Exception e2) {
                    readOk = false;
                    err.append("DIRECT copy close failure -> " + realFile + "(" + e2.getMessage() + ")");
                }
            }
        }

        // readFiles passes false here and reads a single ack for the whole batch instead.
        if (readAck) {
            try {
                long actualRead = 0;
                if (buf == null) {
                    buf = asysBytePooler.getPool().allocateBuffer(1);
                }
                buf[0] = 1;

                while (actualRead == 0) {
                    actualRead = in.read(buf, 0, 1);
                }
                if (buf[0] == 1) {
                    readOk = false;
                    err.append("Unknown file transfer error - negative ack received from partner. -> " + f.m_uniqueId);
                }
            } catch (Exception e) {
                readOk = false;
                err.append("Sockets error reading ack for file :: " + e.getMessage() + " -> " + f.m_uniqueId);
            }
        }

        if (buf != null) {
            asysBytePooler.getPool().releaseBuffer(buf);
        }

        if ((snooper != null) && (!readOk)) {
            snooper.setLastError(err.toString());
            snooper.sendEvent();
        }
        return readOk;
    }

    /**
     * Receives a batch of files in list order, each framed by its m_size, then reads one ack byte
     * for the batch. If the first file's local name contains MERGEFILETO, the second ##-separated
     * field is the target: MERGEFILETO##/data/out.bin gives /data/out.bin, and every file is
     * appended to it. Otherwise each file goes to its own m_localFile.
     */
    public static boolean readFiles(InputStream in, asysParmList files, StringBuffer err, asysTransmitSnooper snooper, boolean bCheckFileSize) {
        boolean bAllOk = true;
        FileOutputStream fos = null;
        boolean isMerge = false;
        String localFileName = null;
        long totalFileSize = 0;

        for (int i = 0; i < files.count(); i++) {
            asysParmFile f = (asysParmFile) files.get(i);
            // Sizes are summed so the merged file can be checked against the total.
            totalFileSize += f.m_size;
            // Merge mode is decided from the first file alone and then applies to the whole batch.
            // A name without ## makes fName[1] throw; that is caught and reported like a create
            // failure, and the files are then received separately.
            if (i == 0) {
                if (f.m_localFile.indexOf("MERGEFILETO") > -1) {
                    String fName[] = f.m_localFile.split("##");
                    try {
                        localFileName = fName[1];
                        fos = new FileOutputStream(new File(fName[1]));
                        isMerge = true;
                    } catch (Exception e) {
                        err.append("Error creating local file in file transfer :: " + e.getMessage() + " -> " + f.m_uniqueId);
                        bAllOk = false;
                    }
                }
            }
            if (snooper != null) {
                snooper.setTotalFiles(files.count());
                snooper.setFileCount(i);
                snooper.setLastError(err.toString());
                snooper.sendEvent();
            }
            // Per-file acks are off because the batch ack is read after the loop.
            if (isMerge) {
                if (!readFile(in, fos, f, false, err, snooper)) {
                    bAllOk = false;
                }
            } else {
                if (!readFile(in, f, false, err, snooper, bCheckFileSize)) {
                    bAllOk = false;
                }
            }
        }
        if (isMerge) {
            if (null != fos) {
                try {
                    fos.close();
                    fos = null;
                } catch (Exception e) {
                    bAllOk = false;
                    err.append("Error close file during file transfer :: " + e.getMessage() + " -> " + localFileName);
                }
                // Three files of 100, 200 and 50 bytes must produce a merged file of 350 bytes;
                // any other length causes it to be deleted.
                if (bCheckFileSize) {
                    if (null != localFileName) {
                        long actualSize = (new File(localFileName)).length();
                        if (totalFileSize != actualSize) {
                            bAllOk = false;
                            err.append("File is corrupted (actual size is " + actualSize + ". -> " + localFileName);
                            File f2 = new File(localFileName);
                            f2.delete();
                        }
                    }
                }
            }
        }
        // As in readFile, 1 is preset so an end of stream counts as a failed batch, and reads of 0
        // bytes are retried.
        try {
            long actualRead = 0;
            byte[] buf = asysBytePooler.getPool().allocateBuffer(5);
            buf[0] = 1;

            while (actualRead == 0) {
                actualRead = in.read(buf, 0, 1);
            }
            if (buf[0] == 1) {
                bAllOk = false;
                err.append("Unknown file transfer error - negative ack received from partner");
            }
            if (buf != null)
                asysBytePooler.getPool().releaseBuffer(buf);
        } catch (Exception e) {
            err.append("Error reading ack for file xfer :: " + e.getMessage());
            bAllOk = false;
        }

        if ((snooper != null) && (!bAllOk)) {
            snooper.setLastError(err.toString());
            snooper.sendEvent();
        }

        return bAllOk;
    }

    // The peer names the local file: a server keeps what it receives inside the temp folder
    // (java.io.tmpdir), on asysSockSrvr's sockets (asysSockBase.receive) and in asysCommWorker
    static boolean inTempFolder(String fName) {
        // Canonical paths resolve .. segments and symbolic links, so /tmp/../etc/x becomes /etc/x
        // and fails the prefix test.
        try {
            String dir = new File(System.getProperty("java.io.tmpdir")).getCanonicalPath();
            // The trailing separator keeps a sibling such as /tmpx from passing as being inside
            // /tmp.
            return new File(fName).getCanonicalPath().startsWith(dir.endsWith(File.separator) ? dir : dir + File.separator);
        } catch (Exception e) {
            // A path that cannot be resolved is treated as outside the folder.
            return false;
        }
    }

    /**
     * Recovers from a failed read by closing and deleting the partial local file, then discarding
     * up to size bytes from the socket one at a time. It stops early at end of stream so the next
     * item starts where the peer expects. Every error here is swallowed.
     */
    private static void cleanReadError(InputStream in, long size, FileOutputStream fOut, String fName) {
        if (fOut != null) {
            try {
                fOut.close();
                File f = new File(fName);
                f.delete();
            } catch (Exception e) {
            }
        }

        try {
            for (int i = 0; i < size; i++) {
                int val = in.read();
                if (val == -1) {
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends one file from f.m_stream as exactly f.m_size bytes. Source read failures go to err and
     * socket write failures to sockErr, so callers can tell whether the connection is still
     * usable. After a failure the rest of the count is padded with zero bytes. When sendAck is
     * set, a trailing byte reports 0 or 1, and f.m_stream is closed before the method returns.
     */
    public static boolean sendFile(OutputStream out, asysParmFile f, boolean sendAck, StringBuffer err, StringBuffer sockErr, asysTransmitSnooper snooper) {
        boolean done = false;
        boolean sentOk = true;
        long bytesSent = 0;
        int nBufferSize = 512000;
        byte[] buf = null;
        boolean bDirect = false;
        String DIRECT = "DIRECT:";
        if (f.m_srcFile.indexOf(DIRECT) >= 0) {
            bDirect = true;
        }
        if (!bDirect) {

            try {
                if (f.m_size > nBufferSize) {
                    buf = asysBytePooler.getPool().allocateBuffer(nBufferSize);
                } else {
                    buf = asysBytePooler.getPool().allocateBuffer((int) f.m_size);
                }
            } catch (OutOfMemoryError oome) {
                err.append("[Out of memory]");
                sentOk = false;
                done = true;
            }

            if (snooper != null) {
                snooper.setTotalFiles(1);
                snooper.setFileCount(1);
                snooper.setSize(f.m_size);
                snooper.setByteCount(0);
                snooper.setLastError(err.toString());
                snooper.sendEvent();
            }

            while (!done) {
                // step records whether a failure came from reading the source (1) or writing to
                // the socket (2), which decides between err and sockErr in the catch.
                int step = 1;
                try {
                    long bytesToRead;
                    if (f.m_size - bytesSent > nBufferSize) {
                        bytesToRead = nBufferSize;
                    } else {
                        bytesToRead = f.m_size - bytesSent;
                    }
                    step = 1;
                    // An empty file asks for 0, gets 0, still passes the test, and ends the loop
                    // with nothing written. A -1 for a non-empty remainder counts as an early end
                    // of file.
                    long bytesRead = f.m_stream.read(buf, 0, (int) bytesToRead);
                    if (bytesRead > 0 || bytesRead == bytesToRead) {	// a short read is sent, the rest read next
                        step = 2;
                        bytesSent += bytesRead;
                        if (snooper != null) {
                            snooper.setByteCount(bytesSent);
                            snooper.setLastError(err.toString());
                            snooper.sendEvent();
                        }
                        out.write(buf, 0, (int) bytesRead);
                        // Flushing each chunk pushes it through any buffering in out before the
                        // next read.
                        out.flush();
                        if (bytesSent >= f.m_size) {
                            done = true;
                        }
                    } else {
                        err.append("Unexpected end of file in transfer.  Expected file size = " + Long.toString(f.m_size) + " -> " + f.m_uniqueId);
                        sentOk = false;
                        done = true;
                    }
                } catch (Exception e) {
                    if (step == 1) {
                        err.append("Error sending file to socket :: " + e.getMessage() + " -> " + f.m_uniqueId);
                    } else {
                        sockErr.append("Error sending file to socket :: " + e.getMessage() + " -> " + f.m_uniqueId);
                    }
                    sentOk = false;
                    done = true;
                } catch (OutOfMemoryError me) {
                    sockErr.append("Out of memory error sending file to socket -> " + f.m_uniqueId);
                    sentOk = false;
                    done = true;
                    try {
                        if (f.m_stream != null) {
                            f.m_stream.close();
                            f.m_stream = null;
                        }
                        out.flush();
                    } catch (Exception e) {
                    }
                    return sentOk;
                }
            }

            if (buf != null) {
                asysBytePooler.getPool().releaseBuffer(buf);
            }

            // The receiver still expects m_size bytes. A 1000-byte file that failed after 600
            // bytes is followed by 400 zeros; a write failure ends the padding.
            while (bytesSent < f.m_size) {
                try {
                    out.write(0);
                    bytesSent++;
                } catch (Exception e) {
                    break;
                }
            }
        } else {
            // The receiver copies a DIRECT file from disk, so no bytes are written. Setting
            // bytesSent to m_size also means no padding is needed.
            done = true;
            sentOk = true;
            bytesSent = f.m_size;
        }

        // The ack tells readFile whether the bytes just received are valid; sendFiles passes false
        // and writes one batch ack instead.
        if (sendAck) {
            try {
                if (sentOk) {
                    out.write(0);
                } else {
                    out.write(1);
                }
            } catch (Exception e) {
            }
        }
        try {
            if (f.m_stream != null) {
                f.m_stream.close();
                f.m_stream = null;
            }
            out.flush();
        } catch (Exception e) {
        }
        if (snooper != null) {
            snooper.setLastError(err.toString());
            snooper.sendEvent();
        }
        return sentOk;
    }

    /**
     * Sends a batch in list order, then writes one ack byte for the whole batch. Before each file
     * it waits as sockRate asks, and it brackets each file with startData and dataSent. Per-file
     * source errors collect in a local buffer that is not returned.
     */
    public static boolean sendFiles(OutputStream out, asysParmList files, asysSockRate sockRate, StringBuffer sockErr, asysTransmitSnooper snooper) {
        StringBuffer fileErr = new StringBuffer();
        boolean bAllOk = true;

        for (int i = 0; i < files.count(); i++) {
            asysParmFile f = (asysParmFile) files.get(i);
            // waitSend gives the pause in milliseconds for Thread.sleep; if the sleep is
            // interrupted, sending simply continues.
            int waitLen = sockRate.waitSend();
            if (waitLen > 0) {
                try {
                    Thread.sleep(waitLen);
                } catch (Exception e) {
                }
            }
            if (snooper != null) {
                snooper.setTotalFiles(files.count());
                snooper.setFileCount(i);
                snooper.setLastError(sockErr.toString());
                snooper.sendEvent();
            }
            sockRate.startData(f.m_size);
            if (!sendFile(out, f, false, fileErr, sockErr, snooper)) {
                bAllOk = false;
            }
            sockRate.dataSent();
        }

        try {
            if (bAllOk) {
                out.write(0);
            } else {
                out.write(1);
            }
        } catch (Exception e) {
            sockErr.append("Error sending ack for file xfer :: " + e.getMessage());
            bAllOk = false;
        }

        // When every failure was recorded only in fileErr, sockErr stays empty and true is
        // returned, since the peer has already received the negative ack; false is left for socket
        // errors.
        if (!bAllOk) {
            if (sockErr.length() == 0) // only for a file problem
            {
                return true;
            }
        }

        return bAllOk;
    }

    /**
     * Sends one file over a SocketChannel. When f.m_stream is a FileInputStream, the bytes go from
     * its FileChannel straight to the socket with transferTo. Any other stream is handed to the
     * stream-based sendFile, which does its own padding, ack, close and events. On the channel
     * path, padding and the ack byte are written through out, not channel.
     */
    public static boolean sendFile(SocketChannel channel, OutputStream out, asysParmFile f, boolean sendAck, StringBuffer err, StringBuffer sockErr, asysTransmitSnooper snooper) {
        boolean done = false;
        boolean sentOk = true;
        long bytesSent = 0;
        boolean bStreamTransfer = false;
        // Only the FileChannel path checks for DIRECT and sends this start event.
        if (f.m_stream instanceof FileInputStream) {
            boolean bDirect = false;
            String DIRECT = "DIRECT:";
            if (f.m_srcFile.indexOf(DIRECT) >= 0) {
                bDirect = true;
            }
            if (bDirect) {
                done = true;
                sentOk = true;
                bytesSent = f.m_size;
            }
            if (snooper != null) {
                snooper.setTotalFiles(1);
                snooper.setFileCount(1);
                snooper.setSize(f.m_size);
                snooper.setByteCount(0);
                snooper.setLastError(err.toString());
                snooper.sendEvent();
            }
        } else {
            bStreamTransfer = true;
        }
        try {
            if (!bStreamTransfer && !done) {	// a direct copy sends no bytes
                FileChannel in = ((FileInputStream) f.m_stream).getChannel();
                while (bytesSent < f.m_size && sentOk) {	// one transfer may move fewer bytes than asked
                    // The position is absolute: the stream's current position plus the bytes
                    // already sent. From position 0 with 4096 bytes sent, the next transfer starts
                    // at 4096, and the channel's own position is left unchanged.
                    long n = in.transferTo(in.position() + bytesSent, f.m_size - bytesSent, channel);
                    // A transfer of 0 bytes is taken as the source ending early; sentOk stops the
                    // loop and the remainder is padded below.
                    if (n == 0) {
                        err.append("Unexpected end of file in transfer.  Expected file size = " + Long.toString(f.m_size) + " -> " + f.m_uniqueId);
                        sentOk = false;
                    }
                    bytesSent += n;
                }
            } else if (bStreamTransfer) {
                sentOk = sendFile(out, f, sendAck, err, sockErr, snooper);
            }
        } catch (IOException e) {
            sockErr.append("Error sending file to socket :: " + e.getMessage() + " -> " + f.m_uniqueId);
            sentOk = false;
            done = true;
        } catch (Exception e) {
            err.append("Error sending file to socket :: " + e.getMessage() + " -> " + f.m_uniqueId);
            sentOk = false;
            done = true;
        }
        // The delegated call has already written the ack and closed the stream.
        if (bStreamTransfer) {
            return sentOk;
        }
        if (out != null) {
            // Zero padding, as in the stream-based sendFile, keeps the receiver's count at m_size.
            while (bytesSent < f.m_size) {
                try {
                    out.write(0);
                    bytesSent++;
                } catch (Exception e) {
                    break;
                }
            }
            if (sendAck) {
                try {
                    if (sentOk) {
                        out.write(0);
                    } else {
                        out.write(1);
                    }
                } catch (Exception e) {
                }
            }
        }
        try {
            if (f.m_stream != null) {
                f.m_stream.close();
                f.m_stream = null;
            }
            out.flush();
        } catch (Exception e) {
        }
        if (snooper != null) {
            snooper.setLastError(err.toString());
            snooper.sendEvent();
        }
        return sentOk;
    }

    /**
     * Channel variant of sendFiles, with the same pacing, batch ack and return rule, sending each
     * file through the channel-based sendFile.
     */
    public static boolean sendFiles(SocketChannel channel, OutputStream out, asysParmList files, asysSockRate sockRate, StringBuffer sockErr, asysTransmitSnooper snooper) {
        StringBuffer fileErr = new StringBuffer();
        boolean bAllOk = true;

        for (int i = 0; i < files.count(); i++) {
            asysParmFile f = (asysParmFile) files.get(i);
            int waitLen = sockRate.waitSend();
            if (waitLen > 0) {
                try {
                    Thread.sleep(waitLen);
                } catch (Exception e) {
                }
            }
            if (snooper != null) {
                snooper.setTotalFiles(files.count());
                snooper.setFileCount(i);
                snooper.setLastError(sockErr.toString());
                snooper.sendEvent();
            }
            sockRate.startData(f.m_size);
            if (!sendFile(channel, out, f, false, fileErr, sockErr, snooper)) {
                bAllOk = false;
            }
            sockRate.dataSent();
        }

        try {
            if (bAllOk) {
                out.write(0);
            } else {
                out.write(1);
            }
        } catch (Exception e) {
            sockErr.append("Error sending ack for file xfer :: " + e.getMessage());
            bAllOk = false;
        }
        // Returns true again when only file-level errors occurred, because sockErr then stays
        // empty.
        if (!bAllOk) {
            if (sockErr.length() == 0) // only for a file problem
            {
                return true;
            }
        }
        return bAllOk;
    }

}
