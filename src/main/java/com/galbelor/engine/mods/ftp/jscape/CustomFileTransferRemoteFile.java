/*
 * Wraps a remote file entry so that its attributes are only read from the wrapped entry when the
 * list style equals FtpDirectoryListParser_jscape.FULL_LISTING. For any other style, the name
 * comes from the separately supplied filename and every other getter returns a fixed default. The
 * listStyle must be non-null, because each getter calls equals on it.
 */
package com.galbelor.engine.mods.ftp.jscape;

import com.jscape.filetransfer.FileTransferRemoteFile;

import java.util.Date;

public class CustomFileTransferRemoteFile extends FileTransferRemoteFile
{
    FileTransferRemoteFile file;
    String filename;
    String listStyle;

    public CustomFileTransferRemoteFile(FileTransferRemoteFile file, String filename, String listStyle)
    {
        this.file = file;
        this.filename = filename;
        this.listStyle = listStyle;
    }

    public FileTransferRemoteFile getFileTransferRemoteFile()
    {
        return file;
    }

    /**
     * Under a full listing, the constructor's filename is ignored and the wrapped entry's name is
     * used. Otherwise only the stored filename is used, so file may be null in that mode.
     */
    public String getFilename()
    {
        String name = "";
        if (listStyle.equals(FtpDirectoryListParser_jscape.FULL_LISTING))
        {
            name = file.getFilename();
        }
        else
        {
            name = filename;
        }
        return name;
    }

    public long getFilesize()
    {
        long size = 0L;
        if (listStyle.equals(FtpDirectoryListParser_jscape.FULL_LISTING))
        {
            size = file.getFilesize();
        }
        return size;
    }

    public Date getFileDate()
    {
        // The fallback is a new Date built on each call, so it holds the current time rather than
        // the entry's time.
        Date myDate = new Date();
        if (listStyle.equals(FtpDirectoryListParser_jscape.FULL_LISTING))
        {
            myDate = file.getFileDate();
        }
        return myDate;
    }

    public String getLinkTarget()
    {
        String target = "";
        if (listStyle.equals(FtpDirectoryListParser_jscape.FULL_LISTING))
        {
            target = file.getLinkTarget();
        }
        return target;
    }

    public boolean isDirectory()
    {
        // Outside a full listing every entry reports false here, so a walker over such entries
        // treats them all as files and never recurses.
        boolean isD = false;
        if (listStyle.equals(FtpDirectoryListParser_jscape.FULL_LISTING))
        {
            isD = file.isDirectory();
        }
        return isD;
    }

    public boolean isHidden()
    {
        boolean isH = false;
        if (listStyle.equals(FtpDirectoryListParser_jscape.FULL_LISTING))
        {
            isH = file.isHidden();
        }
        return isH;
    }

    public boolean isLink()
    {
        boolean isL = false;
        if (listStyle.equals(FtpDirectoryListParser_jscape.FULL_LISTING))
        {
            isL = file.isLink();
        }
        return isL;
    }
}
